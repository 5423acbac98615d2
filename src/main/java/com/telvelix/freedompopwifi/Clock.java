package com.telvelix.freedompopwifi;

import java.util.TimeZone;

/**
 * The app's time source.
 */
public class Clock {
	/** @return epoch time in milliseconds */
	public static Long now() {
		return System.currentTimeMillis();
	}

	/** @return the local wall-clock time in milliseconds (epoch time plus the zone's offset) */
	public static Long localNow() {
		long now = System.currentTimeMillis();
		return now + TimeZone.getDefault().getOffset(now);
	}
}
