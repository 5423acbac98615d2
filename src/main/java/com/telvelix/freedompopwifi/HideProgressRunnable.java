/*
 * Wraps activity.hideProgress() in a Runnable and logs any error instead of letting it propagate.
 */
package com.telvelix.freedompopwifi;

class HideProgressRunnable implements Runnable {
    final SpotWiFi activity;

    HideProgressRunnable(SpotWiFi a) {
        activity = a;
    }

    public void run() {
        try {
            activity.hideProgress();
        } catch (Throwable e) {
            Log.error(e);
        }
    }
}
