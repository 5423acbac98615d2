package com.telvelix.freedompopwifi;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.TrafficStats;

/**
 * Watches what the device is doing (AppContext.getSystemMonitor()): whether its network traffic
 * since the last reset shows it busy, and which of the app's screens is in front.
 */
public class SystemMonitor {
    /** Average traffic, in bytes a second since the last reset, above which the device counts as busy. */
    static final long BUSY_BYTES_PER_SECOND = 20000L;

    private final AppContext app;
    private long resetTicks = 0L;
    private long resetBytes = 0L;

    public SystemMonitor(AppContext app) {
        this.app = app;
        resetMonitor();
    }

    /** Starts the traffic count afresh. */
    public synchronized void resetMonitor() {
        resetTicks = Clock.now();
        resetBytes = totalBytes();
    }

    /** @return true while the traffic since the last reset averages more than BUSY_BYTES_PER_SECOND */
    public synchronized Boolean isBusy() {
        long elapsed = Clock.now() - resetTicks;
        long bytes = totalBytes() - resetBytes;
        return elapsed >= 1000L && bytes * 1000L / elapsed > BUSY_BYTES_PER_SECOND;
    }

    /** @return the class name of the app's screen in front, "" while none shows */
    public String getForegroundScreen() {
        try {
            if (!app.getAppState().isInBackground()) {
                ActivityManager manager = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.AppTask task : manager.getAppTasks()) {
                    ComponentName top = task.getTaskInfo().topActivity;
                    if (top != null) {
                        return top.getClassName();
                    }
                }
            }
        } catch (Exception e) {
            Log.error(e, false);
        }
        return "";
    }

    private static long totalBytes() {
        long rx = TrafficStats.getTotalRxBytes();
        long tx = TrafficStats.getTotalTxBytes();
        return (rx < 0 ? 0 : rx) + (tx < 0 ? 0 : tx);
    }
}
