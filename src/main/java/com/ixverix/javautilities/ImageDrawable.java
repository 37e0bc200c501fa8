/*
 * Shows a drawable recolored by a SquirrelsColorFilter and can turn the shown bitmap gray in the
 * background. setDrawableColorFilter triggers convertDrawable, which rasterizes, crops, colorizes
 * and rescales the original drawable. The result is cached in a static map shared by every
 * instance, keyed by the view's Integer tag and then by color. The view registers for Application
 * activity callbacks to remember the last resumed activity, and dim uses that activity's UI thread
 * to apply its gray copy. imageLock guards the image field that dim reads from its worker thread.
 */
package com.ixverix.javautilities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ImageDrawable extends AppCompatImageView implements Application.ActivityLifecycleCallbacks {
	private static final String TAG = "SQ-ImgDraw";
	/**
	 * Maps tag to color to bitmap; it is created on first use and shared by all instances, so
	 * views with the same tag reuse each other's conversions.
	 */
	private static HashMap<Integer, HashMap<Integer, Bitmap>> conversions = null;

	private Activity activity;
	private Context context;
	private Bitmap image;
	private ReentrantLock imageLock;
	private Drawable original;
	private SquirrelsColorFilter drawableColorFilter;
	/**
	 * Color of the filter whose result is currently shown; it is reset to transparent whenever a
	 * new drawable is set.
	 */
	private int color;

	public ImageDrawable(Context context) {
		super(context);
		doInitialize(context, null);
	}

	public ImageDrawable(Context context, AttributeSet attributeSource) {
		super(context, attributeSource);
		doInitialize(context, attributeSource);
	}

	public ImageDrawable(Context context, AttributeSet attributeSource, int defaultStyleResource) {
		super(context, attributeSource, defaultStyleResource);
		doInitialize(context, attributeSource);
	}

	/**
	 * Reads back whatever drawable the view holds after the base constructor and uses it as the
	 * conversion source. The activity field stays null until an activity is resumed after
	 * registration, so dim cannot apply its result before then.
	 */
	private void doInitialize(Context context, AttributeSet attributeSource) {
		image = null;
		imageLock = new ReentrantLock();

		original = getDrawable();
		drawableColorFilter = null;
		color = ContextCompat.getColor(context, android.R.color.transparent);

		this.context = context;
		Application application = (Application) context.getApplicationContext();
		application.registerActivityLifecycleCallbacks(this);
	}

	/**
	 * Returns false without work when there is no filter or the filter's color is already shown. A
	 * cached bitmap for this tag and color is reused; otherwise the full pipeline runs and returns
	 * false at the first step that yields null.
	 */
	public boolean convertDrawable() {
		if (drawableColorFilter == null) {
			Log.w(TAG, "Null color filter at drawable conversion...");
			return false;
		}

		Integer id = (Integer)getTag();
		int newColor = drawableColorFilter.getColor();
		if (color == newColor) {return false;}

		if (conversions == null) {
			conversions = new HashMap<>();
		}

		// A view with no tag shares no cache entry with other views.
		if (id != null && conversions.containsKey(id)) {
			HashMap<Integer, Bitmap> existing = conversions.get(id);

			if (existing != null) {
				if (existing.containsKey(newColor)) {
					Bitmap result = existing.get(newColor);
					if (result != null) {
						color = newColor;
						setImageBitmap(result);
						return true;
					}
				}
			}
		}

		Log.v(TAG, "Old color: " + SquirrelsColorFilter.getIntegerArrayString(SquirrelsColorFilter.getColorComponents(color)));
		Bitmap source = SquirrelsColorFilter.rasterize(original);
		if (source == null) {
			return false;
		}
		source = SquirrelsColorFilter.crop(source);
		if (source == null) {
			return false;
		}
		source = SquirrelsColorFilter.colorize(source, drawableColorFilter.getColorMatrix());
		if (source == null) {
			return false;
		}

		// Scales down until both sides fit their max, keeping the aspect ratio. With a 200x200
		// max, a 400x100 source gives scale 0.5, so the result is 200x50.
		if ((source.getWidth() > getMaxWidth()) || (source.getHeight() > getMaxHeight())) {
			double scale = Math.min(getMaxWidth() / (double) source.getWidth(), getMaxHeight() / (double) source.getHeight());
			int newWidth = (int) (source.getWidth() * scale);
			int newHeight = (int) (source.getHeight() * scale);
			if ((newWidth > 0) && (newHeight > 0)) {
				Log.d(TAG, "Scale " + source.getWidth() + "x" + source.getHeight() + " -> " + newWidth + "x" + newHeight);
				source = Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
			}
		}
		// Scales up so the longer side reaches the larger of the two minimums. With a 100x60
		// minimum, a 40x20 source gives scale 2.5 and becomes 100x50.
		if ((source.getWidth() < getMinimumWidth()) || (source.getHeight() < getMinimumHeight())) {
			double scale = Math.max(getMinimumWidth(), getMinimumHeight()) / (double)(Math.max(source.getWidth(), source.getHeight()));
			int newWidth = (int) (source.getWidth() * scale);
			int newHeight = (int) (source.getHeight() * scale);
			if ((newWidth > 0) && (newHeight > 0)) {
				Log.d(TAG, "Scale " + source.getWidth() + "x" + source.getHeight() + " -> " + newWidth + "x" + newHeight);
				source = Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
			}
		}

		color = newColor;
		setImageBitmap(source);

		Log.v(TAG, "New color: " + SquirrelsColorFilter.getIntegerArrayString(SquirrelsColorFilter.getColorComponents(color)));
		// Without a tag the new bitmap is shown but nothing is cached, because the fresh map is
		// never stored.
		HashMap<Integer, Bitmap> existing;
		if (conversions.containsKey(id)) {
			existing = conversions.get(id);
			if (existing == null) {
				existing = new HashMap<>();
			}
		} else {
			existing = new HashMap<>();
		}
		existing.put(newColor, source);
		if (id != null) {
			conversions.put(id, existing);
		}

		return true;
	}

	/**
	 * Logs the old and new filter, then converts at once; a failure, including an unchanged color,
	 * is only logged.
	 */
	public void setDrawableColorFilter(SquirrelsColorFilter filter) {
		Log.i(TAG, getIdentifier(this)
				+ ": " + getIdentifier(drawableColorFilter)
				+ " -> " + getIdentifier(filter));

		drawableColorFilter = filter;
		if (!convertDrawable()) {
			Log.e(TAG, "Drawable conversion failure!");
		}
	}
	public SquirrelsColorFilter getDrawableColorFilter() { return drawableColorFilter; }
	public int getColor() { return color; }

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// A null bitmap only clears the tracked image; the view keeps displaying its previous
		// content.
		if (bitmap == null) {
			Log.w(TAG, "Null image at set...");
			imageLock.lock();
			image = null;
			imageLock.unlock();
			return;
		}

		// The base setter routes through setImageDrawable; conversions still start from the
		// original drawable, and the shown color stays.
		Drawable source = original;
		int shown = color;
		super.setImageBitmap(bitmap);
		original = source;
		color = shown;
		imageLock.lock();
		try {
			image = bitmap;
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			imageLock.unlock();
		}
	}

	//Applies the dimmed bitmap to its owner on the UI thread
	private class Dimmer implements Runnable {
		private ImageDrawable owner;
		private Bitmap image;

		public Dimmer(ImageDrawable owner, Bitmap image) {
			this.owner = owner;
			this.image = image;
		}

		@Override
		public void run() {
			if (owner == null) {return;}
			owner.setImageBitmap(image);
		}

		public ImageDrawable getOwner() {return owner;}
	} //Dimmer
	/**
	 * Works on a copy taken under the lock, so grayscale runs off the UI thread. If the image was
	 * replaced during the conversion, which is detected by identity against the snapshot, the
	 * result is dropped instead of overwriting the newer image. Once applied, the gray copy
	 * becomes the image, so another dim starts from it.
	 */
	public void dim() {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap copy = null;
				Bitmap snapshot = null;

				imageLock.lock();
				try {
					if (image != null) {
						copy = image.copy(image.getConfig(), true);
						snapshot = image;
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				} finally {
					imageLock.unlock();
				}

				// A false result from grayscale ends the dim without changing the view.
				if (!SquirrelsColorFilter.grayscale(getContext(), copy)) {
					Log.w(TAG, "Null image at dim...");
					return;
				}

				boolean changed = false;
				imageLock.lock();
				try {
					if (image != snapshot) {
						changed = true;
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				} finally {
					imageLock.unlock();
				}

				if (changed) {
					Log.w(TAG, "Image swap at dim...");
					return;
				}

				// Nothing is shown if no activity is currently remembered.
				if (!runOnUiThread(new Dimmer(ImageDrawable.this, copy))) {
					Log.w(TAG, "Null activity at dim...");
				}
			}
		})).start();
	}

	@Override
	public String toString() {
		// An Integer tag is treated as a resource id, and its resource name is printed.
		if (getTag() != null && (getTag() instanceof Integer)) {
			return getResources().getResourceName((Integer)getTag());
		} else {
			return super.toString();
		}
	}

	@Override
	public void setImageDrawable(@Nullable Drawable drawable) {
		super.setImageDrawable(drawable);
		// Records the drawable that later color conversions start from; its color is not shown yet.
		original = drawable;
		color = ContextCompat.getColor(getContext(), android.R.color.transparent);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		//Stub
	}

	@Override
	public void onActivityStarted(Activity activity) {
		//Stub
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Any activity of the application can set this, because the callbacks are registered on
		// the Application.
		this.activity = activity;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		//Stub
	}

	@Override
	public void onActivityStopped(Activity activity) {
		//Stub
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		//Stub
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// The view goes with its own activity, so the Application lets go of it then.
		if (activity == context) {
			((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
		}
		if (this.activity == activity) {
			this.activity = null;
		}
	}

	/**
	 * Returns true only when a remembered activity accepted the runnable; it returns false if
	 * there is none or if posting threw.
	 */
	private boolean runOnUiThread(Runnable runnable) {
		boolean result = false;

		try {
			if (activity != null) {
				activity.runOnUiThread(runnable);
				result = true;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return result;
	}

	/**
	 * Formats an object for logs with its hash code in hex; enums show their constant name instead
	 * of toString.
	 */
	private static String getIdentifier(@Nullable Object object) {
		if (object == null) {return "<NULL>";}
		if (object instanceof Enum) {
			return "<\"" + ((Enum)object).name() + "\" (#0x" + Integer.toHexString(object.hashCode()) + ")>";
		} else {
			return "<\"" + object.toString()
					+ "\" | \"" + object.getClass().getName() + "\" (#0x"
					+ Integer.toHexString(object.hashCode()) + ")>";
		}
	}
}
