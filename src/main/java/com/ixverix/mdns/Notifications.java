/*
 * Creates and caches Android notification channels for a Responder, keyed by an integer id, and
 * deletes them when stopped. When a channel name is fixed at construction, lookups for any other
 * name are redirected to that name, so callers end up with one shared channel and one returned
 * name. Before Android O no channel objects are made and getChannel returns null. The owner's
 * application context is what stop uses to reach the system notification manager.
 */
package com.ixverix.mdns;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;

public class Notifications {
	private static final String TAG = "SQMDNS-Notifications";

	private class Channel {
		private static final String TAG = "SQMDNS-Channel";

		private String name;
		private NotificationChannel channel;

		public Channel(String aName, int priority) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				name = aName;
				// The name serves as the channel id, and the label shown to users swaps
				// underscores for spaces, e.g. SQMDNS_Main is shown as SQMDNS Main.
				channel = new NotificationChannel(name,
					name.replaceAll("_", " "),
					priority);
			}
			else {
				name = null;
				channel = null;
			}
		}

		public String getName() {
			return name;
		}

		public NotificationChannel getChannel() {
			return channel;
		}
	}

	private Responder owner;
	private HashMap<Integer, Channel> channels;
	private String name;

	public Notifications(Responder anOwner, String channelName) {
		owner = anOwner;
		channels = new HashMap<Integer, Channel>();
		name = channelName;
	}

	public String getName() {
		return name;
	}

	/**
	 * A fixed name wins over any per-id channel; without one, an unknown id falls back to the
	 * default constant name.
	 */
	public String getName(int channelId) {
		if(name != null)
			return name;
		if(!channels.containsKey(channelId))
			return Constants.NOTIFICATION_CHANNEL_NAME;
		return channels.get(channelId).getName();
	}

	public NotificationChannel getChannel(Context context, String channelName,
			int channelId, int priority) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return null;
		// A request for another name is rerouted to the fixed name, with its hashCode as the cache
		// key; the recursive call then matches the name and goes on to the cache.
		if(name != null && !name.equals(channelName))
			return getChannel(context, name, name.hashCode(), priority);
		// A channel is created once per id, and later calls for that id get the cached one
		// whatever name or priority they pass.
		if(!channels.containsKey(channelId))
			channels.put(channelId, new Channel(channelName, priority));
		return channels.get(channelId).getChannel();
	}

	public void setOwner(Responder anOwner) {
		owner = anOwner;
	}

	public Responder getOwner() {
		return owner;
	}

	public void start() {
		Log.i(TAG, "Starting...");
		Log.i(TAG, "Started!");
	}

	public void stop() {
		Log.i(TAG, "Stopping...");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			for(HashMap.Entry<Integer, Channel> channel : channels.entrySet()) {
				try {
					// Each channel is deleted by its name, which is also its id; a failure is
					// printed and the loop goes on to the next channel.
					NotificationManager notificationManager = (NotificationManager)owner.
						getContext().getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.deleteNotificationChannel(
						channel.getValue().getName());
				}
				catch(Exception exception) {
					exception.printStackTrace();
				}
			}
		}
		Log.i(TAG, "Stopped!");
	}
}
