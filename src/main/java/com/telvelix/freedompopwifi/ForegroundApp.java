package com.telvelix.freedompopwifi;

import android.content.pm.PackageManager;

/**
 * The app that shows this code's screens and notifications: its package and its label.
 */
public class ForegroundApp {

	public static String getPackageName() {
		return AppContext.getContext().getPackageName();
	}

	/** @return the label the launcher shows for the package */
	public static String getAppLabel(String packageName) throws PackageManager.NameNotFoundException {
		PackageManager pm = AppContext.getContext().getPackageManager();
		return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
	}
}
