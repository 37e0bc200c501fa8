/*
 * Exercises ImageDrawable and SquirrelsColorFilter on real pixels. A colour filter set on the view
 * turns its bitmap drawable into a tinted silhouette cropped to the drawn area, and views with the
 * same tag share that silhouette. Each conversion is redone from the view's own drawable, the
 * result is shrunk to the view's maxima, and dim() changes it. The tests also check that a view
 * made for an activity leaves the application's lifecycle callbacks when that activity is
 * destroyed, and they check the filter's static colour arithmetic, including clamping and division
 * by zero.
 */
package com.ixverix.javautilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

// Pixels need the native graphics, a sandbox of its own: nothing here touches the native stand-ins
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDrawableTest {
    /**
     * Casts to BitmapDrawable, so it throws ClassCastException if the view shows any other kind of
     * drawable.
     */
    private static Bitmap shown(ImageDrawable view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    // A translucent black bar on a transparent 20 x 20 image
    private static BitmapDrawable bar(int width, int height) {
        Bitmap image = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        Paint black = new Paint();
        black.setColor(Color.argb(64, 0, 0, 0));
        // The bar spans (5, 5) to (5 + width, 5 + height), leaving a transparent margin that the
        // silhouette is expected to lose.
        new Canvas(image).drawRect(5, 5, 5 + width, 5 + height, black);
        return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), image);
    }

    @Test
    public void filterColourGivesCachedSilhouetteThatDims() throws InterruptedException {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // A green bar of 10 x 5 on a transparent 20 x 20 image
        Bitmap image = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        Paint green = new Paint();
        green.setColor(Color.GREEN);
        new Canvas(image).drawRect(5, 5, 15, 10, green);
        ImageDrawable view = new ImageDrawable(RuntimeEnvironment.getApplication());
        view.setTag(android.R.drawable.btn_default);
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), image));

        view.setDrawableColorFilter(new SquirrelsColorFilter(Color.RED));
        Bitmap silhouette = shown(view);
        // The 10 x 5 result matches the green rectangle from (5, 5) to (15, 10), so the
        // transparent border of the 20 x 20 image has been cut away.
        assertEquals(10, silhouette.getWidth());
        assertEquals(5, silhouette.getHeight());
        assertEquals(Color.RED, silhouette.getPixel(4, 2));

        // This view has the same tag but no drawable of its own, yet it must show the very same
        // bitmap object, so the silhouette comes from a cache reached through the tag.
        ImageDrawable second = new ImageDrawable(RuntimeEnvironment.getApplication());
        second.setTag(android.R.drawable.btn_default);
        second.setDrawableColorFilter(new SquirrelsColorFilter(Color.RED));
        assertSame(silhouette, shown(second));

        controller.setup();
        view.dim();
        // Polls up to 100 times, 50 ms apart, idling the main looper each round so posted work can
        // run; it stops once the shown bitmap is no longer the cached silhouette.
        for (int wait = 0; wait != 100 && shown(view) == silhouette; ++wait) {
            Thread.sleep(50);
            shadowMainLooper().idle();
        }
        assertEquals(Color.WHITE, shown(view).getPixel(4, 2));
    }

    @Test
    public void everyConversionStartsFromTheViewsOwnDrawable() {
        ImageDrawable view = new ImageDrawable(RuntimeEnvironment.getApplication());
        view.setImageDrawable(bar(10, 5));
        view.setDrawableColorFilter(new SquirrelsColorFilter(Color.RED));
        view.setDrawableColorFilter(new SquirrelsColorFilter(Color.BLUE));
        // Alpha 64 is the bar's own alpha with the colour replaced by blue, the same as a single
        // blue conversion of the bar.
        assertEquals(Color.argb(64, 0, 0, 255), shown(view).getPixel(0, 0));

        // Views with no tag share no cached image, and a new drawable is converted again
        ImageDrawable other = new ImageDrawable(RuntimeEnvironment.getApplication());
        other.setImageDrawable(bar(4, 4));
        other.setDrawableColorFilter(new SquirrelsColorFilter(Color.BLUE));
        assertEquals(4, shown(other).getWidth());
        view.setImageDrawable(bar(4, 4));
        view.setDrawableColorFilter(new SquirrelsColorFilter(Color.BLUE));
        assertEquals(4, shown(view).getWidth());

        // The image fits both maxima
        view.setMaxWidth(2);
        view.setMaxHeight(100);
        view.setDrawableColorFilter(new SquirrelsColorFilter(Color.RED));
        assertEquals(2, shown(view).getWidth());
        assertEquals(2, shown(view).getHeight());
    }

    @Test
    public void viewIsForgottenWithItsActivity() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        ImageDrawable view = new ImageDrawable(controller.get());
        controller.pause().stop().destroy();
        // Reads the application's private list of registered lifecycle callbacks by reflection.
        List<?> callbacks = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mActivityLifecycleCallbacks");
        assertFalse(callbacks.contains(view));
    }

    @Test
    public void colourHelpersRoundTripAndClamp() {
        int colour = Color.argb(200, 10, 120, 250);
        assertEquals(colour, SquirrelsColorFilter.getColor(SquirrelsColorFilter.getColorComponents(colour)));
        assertEquals(colour, SquirrelsColorFilter.getColor(SquirrelsColorFilter.getNormalizedColorComponents(colour)));
        assertEquals(Color.RED, SquirrelsColorFilter.colorize(Color.WHITE, SquirrelsColorFilter.getColorMatrix(Color.RED)));
        // As the platform's filter it tints what is drawn the same way
        Bitmap tinted = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        white.setColorFilter(new SquirrelsColorFilter(Color.RED));
        new Canvas(tinted).drawPaint(white);
        assertEquals(Color.RED, tinted.getPixel(0, 0));

        // Channels add and clamp at 255: alpha 200 + 100 and red 200 + 100 both give 255, green 60
        // + 60 = 120, blue 125 + 125 = 250.
        assertEquals(Color.argb(255, 255, 120, 250),
                SquirrelsColorFilter.addColors(Color.argb(200, 200, 60, 125), Color.argb(100, 100, 60, 125)));
        // Channels subtract and clamp at 0: alpha 255 - 0 = 255, red 100 - 200 becomes 0, green
        // 200 - 100 = 100, blue 50 - 50 = 0.
        assertEquals(Color.argb(255, 0, 100, 0),
                SquirrelsColorFilter.subtractColors(Color.argb(255, 100, 200, 50), Color.argb(0, 200, 100, 50)));
        // A zero divisor gives the largest value, and 0 / 0 gives nothing
        assertEquals(Color.argb(128, 128, 0, 255),
                SquirrelsColorFilter.divideColors(Color.argb(64, 64, 0, 10), Color.argb(128, 128, 0, 0)));
    }
}
