package com.telvelix.freedompopwifi;

import android.app.ActivityManager;

/**
 * The app process's state as Android reports it: whether a screen of it shows, and so which of
 * the service's loops (work or sleep) runs.
 */
public class AppState
{
	/** @return true when no screen of the app is in the foreground or visible */
	public Boolean isInBackground()
	{
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				&& info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
	}

	/** @return true while a screen of the app shows: the service's work loop runs at the foreground rate */
	public Boolean isWorkEnabled()
	{
		return !isInBackground();
	}

	/** @return true while no screen of the app shows: the service's sleep loop does the upkeep */
	public Boolean isSleepEnabled()
	{
		return isInBackground();
	}
}
