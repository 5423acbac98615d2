package com.telvelix.freedompopwifi;

/**
 * Contact with the backend (AppContext.getServer()). Least form for the service and receivers:
 * a contact request is only marked pending here; the sync itself comes with the server sync
 * issue (issue 9).
 */
public class ServerSync {
	private volatile Boolean pending = false;
	private volatile Long lastResponseTime = 0L;

	/** Marks a contact as wanted; now asks for it at once rather than on the next round. */
	public void contactServer(Boolean now) {
		pending = true;
	}

	/** @return when the backend last answered (Clock time), 0 when never */
	public Long getLastResponseTime() {
		return lastResponseTime;
	}

	/** Runs the tasks waiting for the backend. */
	public void runPending() {
	}
}
