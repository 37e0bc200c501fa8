/*
 * Android service that runs the native mDNS responder through Wrapper and sets up its notification
 * channel. onStartCommand launches start on a worker thread, which loads the native library,
 * starts the wrapper and registers a Stopper receiver for Manager's stop broadcast. That
 * broadcast, task removal or a zero native pointer each lead to stop, which unregisters the
 * receiver and calls stopSelf. onDestroy then stops the wrapper and the notifications and kills
 * the whole process.
 */
package com.ixverix.mdns;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class Responder extends Service {
	private static final String TAG = "SQMDNS-Responder";

	private class Stopper extends BroadcastReceiver {
		private static final String TAG = "SQMDNS-Stopper";

		private Responder responder;

		public Stopper(Responder aResponder) {
			responder = aResponder;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if(context == null)
				return;

			if(intent == null)
				return;

			if(intent.getAction() == null)
				return;

			if(!intent.getAction().equals(Manager.getStopper()))
				return;

			Log.i(TAG, "Stopping...");
			// The responder reference is cleared after the first stop, so a repeated broadcast to
			// this receiver does nothing further.
			if(responder != null) {
				responder.stop(false);
				responder = null;
			}
			Log.i(TAG, "Stopped!");
		}
	}

	public class Bind extends Binder {
		private static final String TAG = "SQMDNS-Binder";
	}

	/**
	 * onDestroy calls the native stop only while this is still set; stop(true) clears it first.
	 */
	private Wrapper wrapper = null;
	private Stopper stopper = null;
	private Notifications notifications;

	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		Log.w(TAG, "Bound?");
		// The returned binder has no methods, so a bound client can do nothing through it.
		return new Bind();
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "Creating...");
		super.onCreate();
		Log.i(TAG, "Created!");
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "Destroying...");
		if(wrapper != null) {
			wrapper.stop();
			wrapper = null;
		}
		if(notifications != null) {
			notifications.stop();
			notifications = null;
		}
		super.onDestroy();
		Log.i(TAG, "Destroyed!");

		(new Thread(new Runnable() {
			@Override
			public void run() {
				android.os.Process.killProcess(android.os.Process.myPid());    
			}
		})).start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With no intent the service stops at once instead of starting the responder.
		if(intent == null) {
			stopSelf();
			return Service.START_NOT_STICKY;
		}
		(new Thread(new Runnable() {
			@Override
			public void run() {
				Responder.this.start();
			}
		})).start();
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		stop(false);
	}

	/**
	 * Passing true drops the wrapper without stopping it, so onDestroy skips wrapper.stop; Wrapper
	 * does this when its native pointer becomes zero.
	 */
	public void stop(boolean forgetWrapper) {
		Log.i(TAG, "Stopping...");
		if(forgetWrapper)
			wrapper = null;
		if(stopper != null) {
			try {
				unregisterReceiver(stopper);
			}
			catch(Exception exception) {
				exception.printStackTrace();
			}
			stopper = null;
		}
		stopSelf();
		Log.i(TAG, "Stopped!");
	}

	private void start() {
		Log.i(TAG, "Starting...");
		// The library must be loaded before Wrapper's native methods are called. The receiver is
		// registered only after the wrapper has started. A second start stops the running wrapper
		// and receiver before it replaces them.
		if(wrapper != null)
			wrapper.stop();
		if(stopper != null)
			unregisterReceiver(stopper);
		System.loadLibrary("sqmdns");
		wrapper = new Wrapper(this);
		wrapper.start(this);
		stopper = new Stopper(this);
		registerReceiver(stopper, new IntentFilter(Manager.getStopper()));
		Log.i(TAG, "Started!");
	}

	public Context getContext() {
		return getApplicationContext();
	}

	/**
	 * Returns the channel id to post notifications with, creating the channel on the first call.
	 * With the singleton setting true, id 101 gives the name SQMDNS, which getChannel reroutes to
	 * SQMDNS-Notifications, and that fixed name is what is returned. Before Android O the result
	 * is an empty string.
	 */
	public String getNotificationChannel(Context context, int notificationId) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return "";
		String channelName = Constants.NOTIFICATION_CHANNEL_NAME;
		boolean channelSingleton = Constants.NOTIFICATION_CHANNEL_SINGLETON;
		if(notifications == null) {
			if(context != null) {
				if(notificationId == Constants.SERVICE_CODE)
					channelName = "SQMDNS";
			}
			// Spaces become underscores here, and Channel turns them back into spaces for the
			// label.
			channelName = channelName.replaceAll(" ", "_");
			notifications = new Notifications(this,
				(channelSingleton ?
					Constants.NOTIFICATION_CHANNEL_NAME :
					null));
			notifications.start();
			int priority = NotificationManager.IMPORTANCE_DEFAULT;
			// Each getChannel call with these arguments returns the cached channel, so the light
			// colour, lockscreen visibility and registration all act on one object.
			if(context != null) {
				notifications.getChannel(context, channelName,
					notificationId, priority).setLightColor(
						ContextCompat.getColor(context, Constants.DEFAULT_COLOR));
			}
			notifications.getChannel(context, channelName, notificationId, priority).
				setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			try {
				NotificationManager notificationManager = (NotificationManager)context.
					getSystemService(Context.NOTIFICATION_SERVICE);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					notificationManager.createNotificationChannel(notifications.
						getChannel(context, channelName, notificationId, priority));
			}
			catch(Exception exception) {
				exception.printStackTrace();
			}
		}
		else if(notifications.getOwner() != this) {
			// Later calls reuse the existing channel and only rebind the owner, whose context is
			// used when the channels are deleted.
			notifications.setOwner(this);
		}
		return notifications.getName(notificationId);
	}
}
