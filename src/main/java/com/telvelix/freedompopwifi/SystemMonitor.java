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
    private long ownBytes = 0L;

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

    /** Counts bytes the app's own fetches moved, the traffic where the platform keeps no totals. */
    public synchronized void countBytes(long bytes) {
        ownBytes += bytes;
    }

    /** @return the average traffic since the last reset, in bytes a second */
    public synchronized Long bytesPerSecond() {
        long elapsed = Clock.now() - resetTicks;
        return elapsed > 0 ? (totalBytes() - resetBytes) * 1000L / elapsed : 0L;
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

    private long totalBytes() {
        long rx = TrafficStats.getTotalRxBytes();
        long tx = TrafficStats.getTotalTxBytes();
        if (rx == TrafficStats.UNSUPPORTED && tx == TrafficStats.UNSUPPORTED)
            return ownBytes;
        return (rx < 0 ? 0 : rx) + (tx < 0 ? 0 : tx);
    }
}
