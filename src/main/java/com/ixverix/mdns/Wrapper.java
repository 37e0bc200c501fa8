/*
 * Java side of the native mDNS responder: it holds a native pointer and exposes native start and
 * stop, which need the sqmdns library loaded first.
 */
package com.ixverix.mdns;

import android.content.Context;

public class Wrapper {
	private static final String TAG = "SQMDNS-Wrapper";

	private long nativePointer;
	private Responder responder;

	public Wrapper(Responder aResponder) {
		nativePointer = 0;
		responder = aResponder;
	}

	public long getNativePointer() {
		return nativePointer;
	}

	public void setNativePointer(long aNativePointer) {
		nativePointer = aNativePointer;
		// A zero pointer stops the responder and makes it forget this wrapper.
		if(nativePointer == 0)
			responder.stop(true);
	}

	public native void start(Context context);

	public native void stop();
}
