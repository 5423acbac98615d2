package com.telvelix.freedompopwifi;

/**
 * Notification levels of the logged events, most important first. The user's level (see
 * NotificationQueue.getLevel) shows every event at or below it; MINIMAL and above are the ones
 * cancelled soonest.
 */
public class NotificationLevel {
	public static final Integer SYSTEM = 0;
	public static final Integer APPROVED = 1;
	public static final Integer PREAPPROVED = 2;
	public static final Integer DEFAULT = 3;
	public static final Integer MINIMAL = 4;
}
