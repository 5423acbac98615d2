package com.telvelix.freedompopwifi;

class RefreshRunnable2 implements Runnable {
    final SpotWiFi activity;

    RefreshRunnable2(SpotWiFi a) {
        activity = a;
    }

    /**
     * Hides the progress indicator; a failure is logged and swallowed.
     */
    public void run() {
        try {
            activity.hideProgress();
        } catch (Throwable e) {
            Log.error(e);
        }
    }
}
