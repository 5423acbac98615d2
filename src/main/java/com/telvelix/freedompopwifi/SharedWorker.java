package com.telvelix.freedompopwifi;

/**
 * Base of the workers (speed test, ping) that reach the app's shared objects, the AppContext,
 * through {@link #shared}.
 */
public class SharedWorker {

	final AppContext shared;

	public SharedWorker(AppContext shared) {
		this.shared = shared;
	}
}
