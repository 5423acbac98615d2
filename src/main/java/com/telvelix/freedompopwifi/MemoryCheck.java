package com.telvelix.freedompopwifi;

/**
 * Free heap checks before memory-hungry background work.
 */
public class MemoryCheck {
	/** @return true when the heap the app may still use is below the given byte count */
	public static boolean isLow(Long bytes) {
		Runtime runtime = Runtime.getRuntime();
		return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory()) < bytes;
	}
}
