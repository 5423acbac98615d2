package com.telvelix.freedompopwifi;

/**
 * The app's reports to its server: they go out with a server contact; one asked for while the
 * device is offline waits for the next connection.
 */
public class Analytics {
	private static volatile boolean pending = false;

	/** Contacts the server now, or, when now is false, at the next onConnected(). */
	public static void send(Boolean now) {
		AppContext app = AppContext.getInstance();
		if (now && app != null) {
			pending = false;
			app.getServer().contactServer(true);
		} else {
			pending = true;
		}
	}

	/** A connection reached the internet: a report that waited goes out. */
	public static void onConnected() {
		if (pending)
			send(true);
	}
}
