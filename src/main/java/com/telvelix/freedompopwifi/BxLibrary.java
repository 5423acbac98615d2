package com.telvelix.freedompopwifi;

import android.content.Context;

/**
 * The library facade that the activity and the receivers create and start. It keeps the app token
 * (sent to the server as the app token) and its flags in the app's settings, and runs and reports
 * the background service through BxService.
 */
public class BxLibrary {
	/** What the background service is doing now. */
	public enum Status { STOPPED, RUNNING, SUSPENDED }

	/**
	 * How the library stands since start: never started; started with the service running;
	 * started while the service is not running (the receivers watch and start it again); started
	 * but suspended (by the user or the account).
	 */
	public enum StartState { NOT_STARTED, STARTED, MONITORING, SUSPENDED_USER_INTERVENTION }

	/** A hotspot as the map and the lists show it. */
	public static class Hotspot {
		public Long id = 0L;
		public String name = "";
		public String SSID = "";
		public String address = "";
		public Double latitude = 0.0;
		public Double longitude = 0.0;
	}

	private static BxLibrary library = null;
	private static Status reportedStatus = null;
	private final Context context;

	/** @param start true to start the library at once */
	public BxLibrary(Context context, String token, boolean start) {
		this.context = context;
		AppContext app = AppContext.getInstance(context);
		app.getSettings().putString("bx_app_token", token);
		app.getSettings().save();
		app.getPreferences().putString("AppToken", token);
		app.getPreferences().commit();
		library = this;
		if (start) {
			start();
		}
	}

	/** @return the library made last in this process, or null */
	public static BxLibrary getLibrary() {
		return library;
	}

	/** @return true once a library has been made with an app token on this device */
	public static boolean isInitialized(Context context) {
		return AppContext.getInstance(context).getPreferences().getString("AppToken", "").length() > 0;
	}

	/**
	 * Tells the listeners when the service's work has been suspended or resumed since the last
	 * check; the service's work loop and every change of the suspension call this.
	 */
	public static void checkCallbacks() {
		if (library == null) {
			return;
		}
		Status now = library.getStatus();
		if (now == Status.SUSPENDED && reportedStatus != Status.SUSPENDED) {
			WifiEventDispatcher.dispatchControlSuspended();
		} else if (now != Status.SUSPENDED && reportedStatus == Status.SUSPENDED) {
			WifiEventDispatcher.dispatchControlResumed();
		}
		reportedStatus = now;
	}

	/** Starts the background service, resuming suspended work, and remembers that it was started. */
	public void start() {
		setFlag("bx_start", true);
		AppContext.getInstance(context).setServiceEnabled(true);
		BxService.resumeWork();
		BxService.startService(context);
	}

	public Status getStatus() {
		if (BxService.isWorkSuspended()) {
			return Status.SUSPENDED;
		}
		return BxService.isServiceRunning(context) ? Status.RUNNING : Status.STOPPED;
	}

	public StartState getStartState() {
		if (!AppContext.getInstance(context).getSettings().getString("bx_start", "false").equals("true")) {
			return StartState.NOT_STARTED;
		}
		if (BxService.isWorkSuspended()) {
			return StartState.SUSPENDED_USER_INTERVENTION;
		}
		return BxService.isServiceRunning(context) ? StartState.STARTED : StartState.MONITORING;
	}

	public void obeyWifiSleepPolicy(boolean obey) {
		setFlag("bx_obey_wifi_sleep_policy", obey);
	}

	public void enableHotspotDiscovery(boolean enable) {
		setFlag("bx_discover_open_hotspots", enable);
	}

	public void enableRadioManagement(boolean enable) {
		setFlag("bx_enable_radio_management", enable);
	}

	public void enableCaptiveSignIn(boolean enable) {
		setFlag("bx_enable_captive_sign_in", enable);
	}

	public void setCredentials(String username, String password) {
		AppContext app = AppContext.getInstance(context);
		app.getSettings().putString("bx_username", username);
		app.getSettings().putString("bx_password", password);
		app.getSettings().save();
	}

	public void setPhoneNumber(String phoneNumber) {
		AppContext.getInstance(context).getSettings().putString("bx_phone_number", phoneNumber);
		AppContext.getInstance(context).getSettings().save();
	}

	/** @return the phone number the user gave, or "" */
	public String getPhoneNumber() {
		return AppContext.getInstance(context).getSettings().getString("bx_phone_number", "");
	}

	private void setFlag(String key, boolean value) {
		AppContext.getInstance(context).getSettings().putString(key, value ? "true" : "false");
		AppContext.getInstance(context).getSettings().save();
	}
}
