package com.ixverix.javautilities;

import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout Support sets up devices to provide layout functions to the native framework.
 */
public class LayoutSupport {
	/** The identifying tag */
	private static final String TAG = "SQ-LayoutSupport";
	
	/** Enumeration defining scale modes. */
	public static enum LayoutScaleMode {
		Stretch,
		Actual,
		Half
	}
	
	/** Abstract class defining an array. */
	public static abstract class LayoutArray<T> {
		/** Gets the count of elements in this array. */
		public abstract int getCount();
		/** Called to prepare this array for use, reserves either count elements or fails. */
		public abstract boolean prepare(int count);
		/** Gets the element at a given index. */
		public abstract T getAt(int index);
		/** Sets the element at a given index. */
		public abstract void setAt(int index, T value);
		
		@Override
		public String toString() {
			String ret = "\nArray:\n";
			int count = this.getCount();
			
			if (count == 0) {
				ret += "\n" + "NULL" + "\n";
			}
			else {
				for (int i = 0; i != count; ++i) {
					T element = this.getAt(i);
					
					ret += "\n" + i + ":\n";
					
					if (element != null) {
						ret += "\n" + element.toString() + "\n";
					}
					else {
						ret += "\n" + "NULL" + "\n";
					}
				}
			}
			
			return ret;
		}
		
	}
	
	/** Class defining the context of a specific layout, that is the object and its context within the layout. */
	public static class LayoutContext {
		/** The identifier for this object within its owning layout. */
		private Integer context;
		/** The layout support owner of this object, can be null if none. */
		private LayoutSupport owner;
		
		/** Creates a new claimless layout context. */
		public LayoutContext() {
			this.claim();
		}
		
		/** Gets the owner of this layout context. */
		public LayoutSupport getOwner() {
			return this.owner;
		}
		/** Gets the context identifier of this layout context within its owning layout. */
		public Integer getContext() {
			return this.context;
		}
		
		/** Claims this context as having no owner. */
		public void claim() {
			// Clears both the owner and the context, so getContext returns null afterwards.
			this.claim(null, null);
		}
		
		/** Sets the owner and context parameters of this context. */
		public void claim(LayoutSupport owner, Integer context) {
			this.owner = owner;
			this.context = context;
		}
		
		@Override
		public String toString() {
			String ret = "\nContext:\n";
			
			if (this.context != null) {
				ret += "\n" + this.context.toString() + "\n";
			}
			else {
				ret += "\n" + "NULL" + "\n";
			}
			
			return ret + "\n";
		}
	}
	
	
	/** Class defining a rectangle in 2d-space. */
	public static class LayoutRect {
		private double x, y, width, height;
		
		public LayoutRect() {
			this.x = 0;
			this.y = 0;
			this.width = 0;
			this.height = 0;
		}
		/** Creates a new layout rect from an Android Rect; all members stay 0 if the rect is null. */
		public LayoutRect(Rect rect) {
			// A null rect leaves every field at its default of 0.
			if (rect == null) {
				return;
			}
			
			this.x = rect.left;
			this.y = rect.top;
			// Width and height are derived from the edges, e.g. left 10 and right 30 give width
			// 20.
			this.width = rect.right - rect.left;
			this.height = rect.bottom - rect.top;
		}
		
		public LayoutRect(double x, double y, double width, double height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
		
		public double getX() {
			return this.x;
		}
		public void setX(double x) {
			this.x = x;
		}
		public double getY() {
			return this.y;
		}
		public void setY(double y) {
			this.y = y;
		}
		public double getWidth() {
			return this.width;
		}
		public void setWidth(double width) {
			this.width = width;
		}
		public double getHeight() {
			return this.height;
		}
		public void setHeight(double height) {
			this.height = height;
		}
		
		/** Gets a rect that defines the bounds of this object using the Android Rect class. */
		public Rect getBounds() {
			// The (int) casts truncate toward zero on each edge separately, e.g. x = 1.7 and width
			// = 2.6 give left 1 and right 4.
			return new Rect((int)this.x, (int)this.y, (int)(this.x + this.width), (int)(this.y + this.height));
		}
		
		@Override
		public String toString() {
			String ret = "\nRect:\n";
			
			ret += "\nX:\n" + this.x;
			ret += "\nY:\n" + this.y;
			ret += "\nWidth:\n" + this.width;
			ret += "\nHeight\n" + this.height;
			
			return ret + "\n";
		}
	}
	
	/** Class defining an array of rectangles in 2d-space. */
	public static class LayoutRectArray extends LayoutArray<LayoutRect> {
		private double[] x, y, width, height;
		private int count;
		
		public LayoutRectArray() {
			this.x = null;
			this.y = null;
			this.width = null;
			this.height = null;
			
			this.count = 0;
		}
		
		public double[] getX() {
			return this.x;
		}
		public double[] getY() {
			return this.y;
		}
		public double[] getWidth() {
			return this.width;
		}
		public double[] getHeight() {
			return this.height;
		}
		
		public boolean prepare(int count) {
			// A count of zero or less returns false and leaves the existing arrays and count
			// unchanged.
			if (count <= 0) {
				return false;
			}
			
			this.x = new double[count];
			this.y  =new double[count];
			this.width = new double[count];
			this.height = new double[count];
			
			this.count = count;
			
			return true;
		}
		public int getCount() {
			return this.count;
		}
		public LayoutRect getAt(int index) {
			// Returns a fresh rect, so changes to it are not written back into the arrays.
			return new LayoutRect(this.x[index], this.y[index], this.width[index], this.height[index]);
		}
		public void setAt(int index, LayoutRect value) {
			// A null value leaves the slot as it was, which is zeros after prepare.
			if (value == null) {
				return;
			}
			
			this.x[index] = value.getX();
			this.y[index] = value.getY();
			this.width[index] = value.getWidth();
			this.height[index] = value.getHeight();
		}
		
	}
	
	/** The layout source, or what we are scaling. */
	public static class LayoutDevice extends LayoutContext {
		
		private LayoutRect oldFrame, newFrame;
		private final double emphasizeFactor, fixedScale, fixedTopSpace;
		private final LayoutScaleMode scaleMode;
		
		/** Creates a nil device, suitable for setAt() of device arrays. */
		public LayoutDevice() {
			// Context and owner stay null until claimed, and the frame is all zeros.
			this.oldFrame = new LayoutRect();
			this.newFrame = null;
			this.scaleMode = LayoutScaleMode.Actual;
			this.emphasizeFactor = 1.0;
			this.fixedScale = 1.0;
			this.fixedTopSpace = 0.0;
		}
		/** Creates a claimless device of the specified original frame */
		public LayoutDevice(LayoutRect originalFrame, LayoutScaleMode scaleMode, double emphasizeFactor, double fixedScale, double fixedTopSpace) {
			this.oldFrame = originalFrame;
			this.newFrame = null;
			this.scaleMode = scaleMode;
			this.emphasizeFactor = emphasizeFactor;
			this.fixedScale = fixedScale;
			this.fixedTopSpace = fixedTopSpace;
		}
		
		/** Sets an output rect of this device based on the screen. */
		public boolean doLayout(LayoutRect rect) {
			if (rect == null) {
				return false;
			}
			
			// Converts the rect to coordinates relative to the screen origin, e.g. a screen at
			// (100, 50) and a rect at (130, 70) give (30, 20). It needs an owner with a screen, so
			// it only works on devices claimed by a LayoutSupport.
			return this.doLayout(rect.getX()-this.getOwner().getScreen().getFrame().getX(), rect.getY()-this.getOwner().getScreen().getFrame().getY(), rect.getWidth(), rect.getHeight());
		}
		/** Sets an output rect of this device at the given x, y, width, height. */
		public boolean doLayout(double x, double y, double width, double height) {
			this.newFrame = new LayoutRect(x, y, width, height);
			return true;
		}
		/** Confirms the new frame, the new frame becomes the old frame. */
		public boolean confirmLayout() {
			if (this.newFrame == null) {
				return false;
			}
			// The new frame object itself becomes the old frame and is not copied. A second
			// confirm without a new doLayout returns false.
			this.oldFrame = this.newFrame;
			this.newFrame = null;
			return true;
		}
		/** Clears the new layout frame. */
		public void cancelLayout() {
			this.newFrame = null;
		}
		
		public double getEmphasizeFactor() {
			return this.emphasizeFactor;
		}
		public double getFixedScale() {
			return this.fixedScale;
		}
		public double getFixedTopSpace() {
			return this.fixedTopSpace;
		}
		public LayoutScaleMode getScaleMode() {
			return this.scaleMode;
		}
		public LayoutRect getOldFrame() {
			return this.oldFrame;
		}
		public LayoutRect getNewFrame() {
			return this.newFrame;
		}
		
		@Override
		public String toString() {
			String ret = "\nDevice:\n";
			
			ret += super.toString();
			
			ret += "\nOld Frame:\n";
			if (this.oldFrame != null) {
				ret += "\n" + this.oldFrame.toString() + "\n";
			}
			else

			{
				ret += "\n" + "NULL" + "\n";
			}
			
			ret += "\nNew Frame:\n";
			if (this.newFrame != null) {
				ret += "\n" + this.newFrame.toString() + "\n";
			}
			else {
				ret += "\n" + "NULL" + "\n";
			}
			
			ret += "\nEmphasize Factor:\n" + this.emphasizeFactor;
			ret += "\nFixed Scale:\n" + this.fixedScale;
			ret += "\nFixed Top Space:\n" + this.fixedTopSpace;
			ret += "\nScale Mode:\n" + this.scaleMode.name();
			
			return ret + "\n";
		}
	}
	
	/** Array version of the layout device class. */
	public static class LayoutDeviceArray extends LayoutArray<LayoutDevice> {
		private LayoutRectArray frame;
		private LayoutScaleMode[] scaleMode;
		private double[] emphasizeFactor;
		private double[] fixedScale;
		private double[] fixedTopSpace;
		private int[] context;
		private int count;
		
		public LayoutDeviceArray() {
			this.frame = null;
			this.scaleMode = null;
			this.emphasizeFactor = null;
			this.fixedScale = null;
			this.fixedTopSpace = null;
			this.context = null;
			this.count = 0;
		}
		
		public boolean prepare(int count) {
			if (count <= 0) {
				return false;
			}
			
			this.frame = new LayoutRectArray();
			// Every parallel array is sized the same as the frame arrays, and count is only set
			// once all of them exist.
			if (!this.frame.prepare(count)) {
				return false;
			}
			this.scaleMode = new LayoutScaleMode[count];
			this.emphasizeFactor = new double[count];
			this.fixedScale = new double[count];
			this.fixedTopSpace = new double[count];
			this.context = new int[count];
			
			this.count = count;
			
			return true;
		}
		
		public LayoutRectArray getFrame() {
			return this.frame;
		}
		public LayoutScaleMode[] getScaleMode() {
			return this.scaleMode;
		}
		public double[] getEmphasizeFactor() {
			return this.emphasizeFactor;
		}
		public double[] getFixedScale() {
			return this.fixedScale;
		}
		public double[] getFixedTopSpace() {
			return this.fixedTopSpace;
		}
		public int[] getContext() {
			return this.context;
		}
		
		public int getCount() {
			return this.count;
		}
		public LayoutDevice getAt(int index) {
			LayoutDevice ret = new LayoutDevice(this.frame.getAt(index), this.scaleMode[index], this.emphasizeFactor[index], this.fixedScale[index], this.fixedTopSpace[index]);
			// The copy has no owner, so only the four-number doLayout can be used on it.
			ret.claim(null, this.context[index]);
			return ret;
		}
		public void setAt(int index, LayoutDevice value) {
			if (value == null) {
				return;
			}
			
			// Only the old frame is stored. A pending new frame is not carried into the array.
			this.frame.setAt(index, value.getOldFrame());
			this.scaleMode[index] = value.getScaleMode();
			this.emphasizeFactor[index] = value.getEmphasizeFactor();
			this.fixedScale[index] = value.getFixedScale();
			this.fixedTopSpace[index] = value.getFixedTopSpace();
			// Throws if the device was never given a context, since the value is unboxed into an
			// int.
			this.context[index] = value.getContext();
		}
	}
	
	/** The layout destination, or what we're putting the layout source into. */
	public static class LayoutScreen extends LayoutContext {
		
		private LayoutRect frame;
		
		public LayoutScreen(LayoutRect frame) {
			this.frame = frame;
		}
		
		public LayoutRect getFrame() {
			return this.frame;
		}
		public void setFrame(LayoutRect value) {
			this.frame = value;
		}
		
		@Override
		public String toString() {
			String ret = "\nScreen:\n";
			
			ret += super.toString();
			
			ret += "\nFrame:\n";
			if (this.frame != null) {
				ret += "\n" + this.frame.toString() + "\n";
			}
			else {
				ret += "\n" + "NULL" + "\n";
			}
			
			return ret;
		}
	}
	
	
	
	private ArrayList<LayoutDevice> devices;
	private LayoutScreen screen;
	
	public LayoutSupport(List<LayoutDevice> devices, LayoutScreen screen) {
		this.devices = new ArrayList<LayoutDevice>();
		this.screen = screen;
		
		if (devices != null) {
			for (int i = 0; i != devices.size(); ++i) {
				// This claims the caller's device objects in place. They keep this owner and index
				// as their context after the constructor returns.
				devices.get(i).claim(this, Integer.valueOf(i));
				this.devices.add(devices.get(i));
			}
			
			if (screen != null) {
				// The screen takes the id just past the last device index, so it never collides
				// with ids 0 to n-1. It is only claimed when devices is non-null.
				screen.claim(this, Integer.valueOf(devices.size()));
			}
		}
	}
	
	/** Gets the layout for all devices to the specified screen, or null on failure. */
	public static LayoutSupport getLayout(List<LayoutDevice> devices, LayoutScreen screen, boolean forceArrange) {
		LayoutSupport ret = new LayoutSupport(devices, screen);
		
		if (!ret.doLayout(forceArrange)) {
			Log.e(TAG, "Failed to do layout!");
			return null;
		}
		// Devices are confirmed in list order. If one fails, the devices before it have already
		// moved their new frame into their old frame.
		if (!ret.confirmLayout()) {
			Log.e(TAG, "Failed to confirm layout!");
			return null;
		}
		
		return ret;
	}
	
	public List<LayoutDevice> getDevices() {
		return this.devices;
	}
	public LayoutScreen getScreen() {
		return this.screen;
	}
	
	/** Cancels a layout operation, if applicable. */
	public void cancelLayout() {
		if (this.devices == null) {
			return;
		}
		
		for (int i = 0; i != this.devices.size(); ++i) {
			this.devices.get(i).cancelLayout();
		}
	}
	
	/** Confirms an (unconfirmed) layout operation, returns false on failure. */
	public boolean confirmLayout() {
		if (this.devices == null) {
			return false;
		}
		
		for (int i = 0; i != this.devices.size(); ++i) {
			if (!this.devices.get(i).confirmLayout()) {
				Log.e(TAG, "Device " + i + " failed to confirm layout!");
				return false;
			}
		}
		
		return true;
	}
	
	/** Attempts to create a new layout of all devices to the screen, creates a temporary "new frame" so it should be confirmed if there actually is a change. */
	public boolean doLayout(boolean forceArrange) {
		if ((this.devices == null) || (this.screen == null)) {
			return false;
		}
		
		int count = this.devices.size();
		// Input and output use separate arrays so the native side reads the current frames while
		// it writes the results.
		LayoutDeviceArray in = new LayoutDeviceArray();
		LayoutDeviceArray out = new LayoutDeviceArray();
		
		// Zero devices makes prepare fail, so an empty layout always returns false.
		if (!in.prepare(count)) {
			Log.e(TAG, "Failed to prepare input device array!");
			return false;
		}
		if (!out.prepare(count)) {
			Log.e(TAG, "Failed to prepare output device array!");
			return false;
		}
		
		for (int i = 0; i != count; ++i) {
			LayoutDevice element = this.devices.get(i);
			// LayoutDeviceArray.setAt unboxes the context into an int array, so a null context has
			// to be rejected here before it throws.
			if (element.getContext() == null) {
				Log.e(TAG, "Device " + i + " had null context!");
				return false;
			}
			
			in.setAt(i, element);
		}
		
		return this.doLayout(in, out, forceArrange);
	}
	
	private boolean doLayout(LayoutDeviceArray in, LayoutDeviceArray out, boolean forceArrange) {
		int count = in.getCount();
		
		double[] inEmphasizeFactor = in.getEmphasizeFactor();
		double[] inFixedScale = in.getFixedScale();
		double[] inFixedTopSpace = in.getFixedTopSpace();
		LayoutScaleMode[] inScaleMode = in.getScaleMode();
		
		double[] inX = in.getFrame().getX();
		double[] inY = in.getFrame().getY();
		double[] inWidth = in.getFrame().getWidth();
		double[] inHeight = in.getFrame().getHeight();
		int[] inContext = in.getContext();
		
		double[] outX = out.getFrame().getX();
		double[] outY = out.getFrame().getY();
		double[] outWidth = out.getFrame().getWidth();
		double[] outHeight = out.getFrame().getHeight();
		int[] outContext = out.getContext();
		
		double scrX = this.screen.getFrame().getX();
		double scrY = this.screen.getFrame().getY();
		double scrWidth = this.screen.getFrame().getWidth();
		double scrHeight = this.screen.getFrame().getHeight();
		// Unboxing is safe here because the constructor claimed the screen. An empty device list
		// fails earlier, at prepare(0).
		int scrContext = this.screen.getContext();
		
		// Do the layout!
		count = this.doLayout(count, inX, inY, inWidth, inHeight, inContext, outX, outY, outWidth, outHeight, outContext, inEmphasizeFactor, inFixedScale, inFixedTopSpace, inScaleMode, scrX, scrY, scrWidth, scrHeight, scrContext, forceArrange);
		// The native call returns how many output slots it filled, or a negative value on failure.
		// Only that many entries are applied.
		if (count < 0) {
			return false;
		}
		
		// Put the result back!
		for (int i = 0; i != count; ++i) {
			// Results are matched back by context id, not by position, so the output order may
			// differ from the device list order.
			Integer context = Integer.valueOf(outContext[i]);
			for (int j = 0; j != this.devices.size(); ++j) {
				LayoutDevice element = this.devices.get(j);
				
				if (element.getContext().equals(context)) {
					// A device whose context never appears in the first count outputs keeps a null
					// new frame, and confirmLayout will then fail.
					element.doLayout(out.getFrame().getAt(i));
					break;
				}
			}
		}
		
		return true;
	}
	
	private boolean compareScaleModes(LayoutScaleMode left, LayoutScaleMode right) {
		// Both arguments must be non-null because name() is called for the log line before
		// comparing.
		Log.d(TAG, "compareScaleModes: " + left.name() + " ? " + right.name());
		return left.equals(right);
	}
	
	/**
	 * All in and out arrays hold count elements. Output frames are read back through
	 * out.getFrame(), and contexts through outContext.
	 */
	native private int doLayout(int count, double[] inX, double[] inY, double[] inWidth, double[] inHeight, int[] inContext, double[] outX, double[] outY, double[] outWidth, double[] outHeight, int[] outContext, double[] inEmphasizeFactor, double[] inFixedScale, double[] inFixedTopSpace, LayoutScaleMode[] inScaleMode, double scrX, double scrY, double scrWidth, double scrHeight, int scrContext, boolean forceArrange);
	
	@Override
	public String toString() {
		String ret = "\nSupport:\n";
		
		ret += "\nDevices:\n";
		for (int i = 0; i != this.devices.size(); ++i) {
			LayoutDevice element = this.devices.get(i);
			if (element != null) {
				ret += "\n" + element.toString() + "\n";
			}
			else {
				ret += "\nNULL\n";
			}
		}
		
		ret += "\nScreen:\n";
		if (this.screen != null) {
			ret += "\n" + this.screen.toString() + "\n";
		}
		else {
			ret += "\nNULL\n";
		}
		
		return ret + "\n";
	}
}
