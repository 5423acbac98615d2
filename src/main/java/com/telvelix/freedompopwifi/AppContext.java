package com.telvelix.freedompopwifi;

import android.content.Context;

/**
 * The app singleton: holds the application context and the app's shared objects.
 */
public class AppContext {
	private static Context context = null;
	private static AppContext instance = null;

	private AppContext(Context ctx) {
	}

	/** Sets up the application context and the singleton once. */
	public static synchronized AppContext initialize(Context ctx) {
		if (instance == null) {
			context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
			instance = new AppContext(context);
		}
		return instance;
	}

	/** @return the singleton, created with the given context when there is none yet */
	public static AppContext getInstance(Context ctx) {
		return initialize(ctx);
	}

	/** @return the singleton, or null before it is created */
	public static AppContext getInstance() {
		return instance;
	}

	/** @return the application context */
	public static Context getContext() {
		return context;
	}

	// ---- Stores: database, tables, preferences, settings, features (issue 3) ----

	// ---- Wi-Fi layer and event bus (issue 4) ----
	private WifiHelper wifiHelper = null;
	private TrustedNetworks trustedNetworks = null;
	private SignalLimits signalLimits = null;
	private PowerMonitor powerMonitor = null;

	/** @return the app's one Wi-Fi layer */
	public synchronized WifiHelper getWifiHelper() {
		if (wifiHelper == null) wifiHelper = new WifiHelper(this);
		return wifiHelper;
	}

	public synchronized TrustedNetworks getTrustedNetworks() {
		if (trustedNetworks == null) trustedNetworks = new TrustedNetworks(this);
		return trustedNetworks;
	}

	public synchronized SignalLimits getSignalLimits() {
		if (signalLimits == null) signalLimits = new SignalLimits();
		return signalLimits;
	}

	public synchronized PowerMonitor getPowerMonitor() {
		if (powerMonitor == null) powerMonitor = new PowerMonitor(this);
		return powerMonitor;
	}

	/** @return true while this is the app's live singleton; events and UI refreshes stop otherwise */
	public Boolean isActive() {
		return instance == this;
	}

	// ---- Program start, screens, config, location, account (issue 5) ----

	// ---- Service, broadcasts, permissions, notifications, states (issue 6) ----

	// ---- Auto-connect engine (issue 7) ----

	// ---- Server client, preapproval downloads (issue 8) ----

	// ---- Server sync, push, remote actions, motion (issue 9) ----

	// ---- Captive portal and checks (issue 10) ----

	// ---- Speed test (issue 11) ----

	// ---- Frequent networks (issue 12) ----

	// ---- Lists, map and editor (issues 13 to 15) ----
}
