package com.telvelix.freedompopwifi;

import android.os.Build;
import android.provider.Settings;

/**
 * The device as the speed check sees it (AppContext.device()): its id and OS version, whether it
 * is in use, and whether the current Wi-Fi connection is new.
 */
public class DeviceInfo {
	/** A connection counts as recent for this long after the app first sees it. */
	static final long RECENT_MS = 30000L;

	private final AppContext app;
	private String connectedBssid = "";
	private long connectedTicks = 0L;

	public DeviceInfo(AppContext app) {
		this.app = app;
	}

	/** @return true while the app is live and the screen is on */
	public boolean isActive() {
		return app.isActive() && app.getPowerMonitor().isInteractive();
	}

	/** @return true within RECENT_MS of the app first seeing the current Wi-Fi network connected */
	public synchronized boolean isRecentConnection() {
		String bssid = app.getWifiHelper().isNetworkConnected() ? app.getWifiHelper().getBssid() : "";
		if (!bssid.equals(connectedBssid)) {
			connectedBssid = bssid;
			connectedTicks = Clock.now();
		}
		return bssid.length() > 0 && Clock.now() - connectedTicks < RECENT_MS;
	}

	public String deviceId() {
		String id = Settings.Secure.getString(AppContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		return id != null ? id : "";
	}

	public String osVersion() {
		return Build.VERSION.RELEASE;
	}
}
