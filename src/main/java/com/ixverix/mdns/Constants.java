/*
 * Shared settings for the notification channel and the code that marks the service notification.
 */
package com.ixverix.mdns;

public interface Constants {
	public static final int DEFAULT_COLOR = android.R.color.black;

	public static final String NOTIFICATION_CHANNEL_NAME = "SQMDNS-Notifications";
	public static final boolean NOTIFICATION_CHANNEL_SINGLETON = true;

	public static final int SERVICE_CODE = 101;
}
