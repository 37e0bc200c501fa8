/*
 * Static entry points that start the Responder service and stop it by broadcasting a private
 * action string, which Responder's receiver matches through getStopper.
 */
package com.ixverix.mdns;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public abstract class Manager {
	private static final String TAG = "SQMDNS-Manager";

	private static final String STOP = "com.ixverix.mdns.STOP";

	public static void start(Context context) {
		Log.i(TAG, "Starting...");
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				context.startService(new Intent(context, Responder.class));
			else
				context.startService(new Intent(context, Responder.class));
		}
		catch(Exception exception) {
			// A start failure is only printed, so the method still logs success and returns
			// normally.
			exception.printStackTrace();
		}
		Log.i(TAG, "Started!");
	}

	public static void stop(Context context) {
		Log.i(TAG, "Stopping...");
		context.sendBroadcast(new Intent(STOP));
		Log.i(TAG, "Stopped!");
	}

	public static String getStopper() {
		return STOP;
	}
}
