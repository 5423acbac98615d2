package com.telvelix.freedompopwifi;

/**
 * Times the pause since BxApproval's last approval check ended: the next check starts when it has
 * run long enough.
 */
public class KeepAliveTimer {
    private static long startTicks = 0L;

    /** Stops the timer. */
    public static synchronized void reset() {
        startTicks = 0L;
    }

    /** Starts the timer from now. */
    public static synchronized void start() {
        startTicks = Clock.now();
    }

    /** @return ms since start, or -1 while the timer is stopped */
    public static synchronized long getElapsed() {
        return startTicks == 0L ? -1L : Clock.now() - startTicks;
    }
}
