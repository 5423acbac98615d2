package com.telvelix.freedompopwifi;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Whether the app's background service (BxService) runs.
 */
public class ServiceState
{
	private static final String SERVICE = "com.telvelix.freedompopwifi.BxService";

	/** @return true while Android lists the app's BxService as running */
	public Boolean isRunning()
	{
		ActivityManager am = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE))
		{
			if (SERVICE.equals(info.service.getClassName()))
				return true;
		}
		return false;
	}

	/**
	 * Stops BxService and disables BxReceiver, as BxService.stopService does. DatabaseHelper calls
	 * this instead of BxService.stopService only until BxService compiles in the build (issue 6),
	 * since naming BxService there keeps the whole store layer out of the build.
	 */
	public void stop()
	{
		Context ctx = AppContext.getContext();
		ctx.stopService(new Intent().setClassName(ctx, SERVICE));
		ctx.getPackageManager().setComponentEnabledSetting(new ComponentName(ctx, "com.telvelix.freedompopwifi.BxReceiver"),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
}
