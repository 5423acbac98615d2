/*
 * Keeps a static map from each running task object to its name, guarded by locking the map itself.
 */
package com.telvelix.freedompopwifi;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Tracks which named background tasks are running.
 */
public class TaskTracker {
	/**
	 * Identity keys keep equal but distinct task objects as separate entries.
	 */
	private static final Map<Object, String> running = new IdentityHashMap<Object, String>();

	public static void start(Object task, String name) {
		synchronized (running) {
			running.put(task, name);
		}
	}

	public static void finish(Object task) {
		synchronized (running) {
			running.remove(task);
		}
	}
}
