package com.telvelix.freedompopwifi;

/**
 * The app's log: writes to Android's log under the tag of the current thread's work.
 */
public class Log {
	private static final String APP_TAG = "BxWiFi";
	/** The tag of each thread's current work, set by setTag and threadStart. */
	private static final ThreadLocal<String> tag = new ThreadLocal<String>();
	/** Per thread: how long a repeated debug line stays quiet (0 logs every line). */
	private static final ThreadLocal<Long> interval = new ThreadLocal<Long>();
	private static final ThreadLocal<String> lastLine = new ThreadLocal<String>();
	private static final ThreadLocal<Long> lastTicks = new ThreadLocal<Long>();

	private static String tag() {
		String t = tag.get();
		return t == null ? APP_TAG : APP_TAG + "." + t;
	}

	public static void debug(String message) {
		Long quiet = interval.get();
		if (quiet != null && quiet > 0 && message.equals(lastLine.get()) && Clock.now() - lastTicks.get() < quiet)
			return;
		lastLine.set(message);
		lastTicks.set(Clock.now());
		android.util.Log.d(tag(), message);
	}

	public static void info(String message) {
		android.util.Log.i(tag(), message);
	}

	public static void error(Throwable e) {
		error(null, e, true);
	}

	/** @param report false for an expected failure, logged as a warning only */
	public static void error(Throwable e, boolean report) {
		error(null, e, report);
	}

	public static void error(String message, Throwable e) {
		error(message, e, true);
	}

	public static void error(String message, Throwable e, boolean report) {
		String text = message == null ? String.valueOf(e) : message + ": " + e;
		if (report)
			android.util.Log.e(tag(), text, e);
		else
			android.util.Log.w(tag(), text);
	}

	/** Hides the middle of a value (BSSID, position, key) for the log. */
	public static String mask(String value) {
		if (value == null)
			return "null";
		int keep = value.length() / 4;
		return value.substring(0, keep) + "..." + value.substring(value.length() - keep);
	}

	public static void setTag(String name) {
		tag.set(name);
	}

	public static void threadStart(String name) {
		setTag(name);
		debug("Thread started: " + name);
	}

	public static void threadEnd() {
		debug("Thread ended");
		tag.remove();
		interval.remove();
	}

	/** Lines go to Android's log as they are written, so nothing waits here. */
	public static void flush() {
	}

	public static void setInterval(Long ms) {
		interval.set(ms);
	}
}
