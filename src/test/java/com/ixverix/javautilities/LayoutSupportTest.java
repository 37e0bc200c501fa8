/*
 * Checks that LayoutSupport.getLayout places three devices side by side in a 1200 x 600 screen and
 * writes each result into the device's old frame. It also checks that an empty device list gives
 * null.
 */
package com.ixverix.javautilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ixverix.javautilities.LayoutSupport.LayoutDevice;
import com.ixverix.javautilities.LayoutSupport.LayoutRect;
import com.ixverix.javautilities.LayoutSupport.LayoutScaleMode;
import com.ixverix.javautilities.LayoutSupport.LayoutScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LayoutSupportTest {
    @Before
    public void loadNativeFramework() {
        System.loadLibrary("reflector");
    }

    private static void assertFrame(double x, double y, double width, double height, LayoutRect frame) {
        assertEquals(x, frame.getX(), 0.001);
        assertEquals(y, frame.getY(), 0.001);
        assertEquals(width, frame.getWidth(), 0.001);
        assertEquals(height, frame.getHeight(), 0.001);
    }

    @Test
    public void devicesArePlacedInsideTheScreen() {
        LayoutDevice wide = new LayoutDevice(new LayoutRect(0, 0, 1920, 1080), LayoutScaleMode.Actual, 1.0, 1.0, 0.0);
        LayoutDevice tall = new LayoutDevice(new LayoutRect(0, 0, 1080, 1920), LayoutScaleMode.Actual, 1.0, 1.0, 0.0);
        LayoutDevice stretched = new LayoutDevice(new LayoutRect(0, 0, 640, 480), LayoutScaleMode.Stretch, 1.0, 1.0, 0.0);
        // The last two arguments give a 1200 x 600 area, which the three devices split into cells
        // of 400 x 600.
        LayoutScreen screen = new LayoutScreen(new LayoutRect(100, 50, 1200, 600));

        assertNotNull(LayoutSupport.getLayout(Arrays.asList(wide, tall, stretched), screen, false));
        // Three cells of 400 x 600, in screen coordinates; each old frame holds the result
        assertFrame(0, 187.5, 400, 225, wide.getOldFrame());
        // The 1080 x 1920 device scales by 600 / 1920 to 337.5 x 600 and is centred in the second
        // cell at 400 + (400 - 337.5) / 2 = 431.25; the stretched device fills the third cell.
        assertFrame(431.25, 0, 337.5, 600, tall.getOldFrame());
        assertFrame(800, 0, 400, 600, stretched.getOldFrame());

        assertNull(LayoutSupport.getLayout(new ArrayList<LayoutDevice>(), screen, false));
    }
}
