package com.telvelix.freedompopwifi;

import android.content.Context;
import android.os.PowerManager;

/**
 * A counted hold on the CPU (a partial wake lock) while background checks run with the screen off:
 * the lock is taken at the first acquire() and let go at the last matching release().
 */
public class Cleanup {
	private static int count = 0;
	private static PowerManager.WakeLock lock = null;

	public static synchronized void acquire() {
		if (count++ == 0) {
			try {
				if (lock == null) {
					PowerManager power = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);
					lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "freedompopwifi:cleanup");
					lock.setReferenceCounted(false);
				}
				lock.acquire();
			} catch (Exception e) {
				Log.error(e);
			}
		}
	}

	public static synchronized void release() {
		if (count > 0 && --count == 0 && lock != null && lock.isHeld()) {
			lock.release();
		}
	}
}
