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
}
