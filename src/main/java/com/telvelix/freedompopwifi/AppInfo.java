package com.telvelix.freedompopwifi;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Process;

/**
 * Facts about this app's own install and process.
 */
public class AppInfo {

	/** @return the name of the process this code runs in, or the package name when it can't be found */
	public static String getProcessName() {
		Context context = AppContext.getContext();
		try {
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
				if (info.pid == Process.myPid())
					return info.processName;
			}
		} catch (Throwable e) {
		}
		return context.getPackageName();
	}

	/** @return the app's version name, "" when unknown */
	public static String getVersion() {
		try {
			Context context = AppContext.getContext();
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return version != null ? version : "";
		} catch (Throwable e) {
			return "";
		}
	}

	/** @return the package of the app in front, from the usage events of the last minute; "" when unknown */
	public static String getTopPackage() {
		String top = "";
		try {
			UsageStatsManager usage = (UsageStatsManager) AppContext.getContext().getSystemService(Context.USAGE_STATS_SERVICE);
			UsageEvents events = usage.queryEvents(Clock.now() - 60000L, Clock.now());
			UsageEvents.Event event = new UsageEvents.Event();
			while (events.hasNextEvent()) {
				events.getNextEvent(event);
				if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED)
					top = event.getPackageName();
			}
		} catch (Throwable e) {
		}
		return top;
	}
}
