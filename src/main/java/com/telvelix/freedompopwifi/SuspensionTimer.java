package com.telvelix.freedompopwifi;

/**
 * The time until which the app's background work is suspended (AppContext.getTimers()), kept in
 * the settings so that it holds across restarts. Long.MAX_VALUE suspends until cleared.
 */
public class SuspensionTimer {
	private final AppContext app;

	public SuspensionTimer(AppContext app) {
		this.app = app;
	}

	public synchronized void suspendUntil(Long until, Integer reason) {
		app.getSettings().putLong("SuspendUntil", until);
		app.getSettings().putLong("SuspendReason", Long.valueOf(reason));
		app.getSettings().save();
		BxLibrary.checkCallbacks();
	}

	public void clearSuspension() {
		suspendUntil(0L, 0);
	}

	public synchronized Long getSuspendUntil() {
		return app.getSettings().getLong("SuspendUntil", 0L);
	}

	public Boolean isSuspended() {
		return getSuspendUntil() > Clock.now();
	}

	/** Clears a suspension whose time has passed. */
	public synchronized void refreshState() {
		Long until = getSuspendUntil();
		if (until != 0L && until <= Clock.now())
			clearSuspension();
	}
}
