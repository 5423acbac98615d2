package com.telvelix.freedompopwifi;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Notification helpers for old platforms.
 */
public class LegacyNotification {

	/**
	 * Fills a notification built with the legacy constructor (below API 11) with its title, text
	 * and tap target, through Notification.setLatestEventInfo, which newer platforms no longer have.
	 */
	public static void showLegacyNotification(Notification notification, Context context, String title, String text, PendingIntent intent) {
		try {
			Notification.class.getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class)
					.invoke(notification, context, title, text, intent);
		} catch (Throwable e) {
			Log.error(e, false);
		}
	}
}
