package com.telvelix.freedompopwifi;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * The events waiting to be shown as notifications (AppContext.getNotifications()), fed by the
 * event logger and drained by BxService.checkNotifications. Each entry is keyed by its event code
 * as text; an event logged again before it is shown replaces the waiting one.
 */
public class NotificationQueue {
	private final AppContext app;
	private final LinkedList<String> pending = new LinkedList<String>();
	private final HashMap<String, Integer> types = new HashMap<String, Integer>();
	private final HashMap<String, Integer> levels = new HashMap<String, Integer>();
	private final HashMap<String, String> texts = new HashMap<String, String>();

	public NotificationQueue(AppContext app) {
		this.app = app;
	}

	/** Queues event code with its text at a NotificationLevel. */
	public synchronized void add(Integer code, String text, Integer level) {
		String type = code.toString();
		pending.remove(type);
		pending.add(type);
		types.put(type, code);
		levels.put(type, level);
		texts.put(type, text != null ? text : "");
	}

	/** @return the next waiting entry, null when none is left */
	public synchronized String next() {
		return pending.poll();
	}

	/** @return the notification id (the event code) of an entry */
	public synchronized Integer getType(String type) {
		Integer id = types.get(type);
		return id != null ? id : 0;
	}

	public synchronized Integer getLevel(String type) {
		Integer level = levels.get(type);
		return level != null ? level : NotificationLevel.DEFAULT;
	}

	public synchronized String getText(String type) {
		String text = texts.get(type);
		return text != null ? text : "";
	}

	/** @return the user's notification level: entries at or below it are shown */
	public Integer getLevel() {
		return app.getSettings().getLong("NotificationLevel", Long.valueOf(NotificationLevel.DEFAULT)).intValue();
	}

	/** @return true when the service's notification is to stay in the status bar */
	public Boolean isOngoing() {
		return app.getSettings().getBoolean("NotificationOngoing", false);
	}

	/** @return true while entries wait to be shown */
	public synchronized Boolean isUrgent() {
		return !pending.isEmpty();
	}
}
