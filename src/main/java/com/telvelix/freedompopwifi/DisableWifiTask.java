/*
 * Turns wifi off in the background when auto mode, feature 87 or the force flag allows it, or
 * otherwise when the system monitor reports a non-empty foreground screen, setting screenOnFlag
 * whenever it tries. Afterwards it records the current time in the owner's disabled ticks if wifi
 * is still on, or zero if it is off.
 */
package com.telvelix.freedompopwifi;

import android.os.AsyncTask;

class DisableWifiTask extends AsyncTask<Void, Void, Void> {
    @Override // Thread
    protected Void doInBackground(Void... args) {
        TaskTracker.start(this, "DisableWifi");
        try {
            // force is read only when neither auto mode nor feature 87 applies.
            if (owner.appContext.getSettings().isAutoMode() || owner.appContext.getFeatures().isEnabled(87) || force) {
                owner.screenOnFlag = true;
                owner.appContext.getWifiHelper().disableWifi();
            } else {
                if (owner.appContext.getSystemMonitor().getForegroundScreen().length() > 0) {
                    owner.screenOnFlag = true;
                    owner.appContext.getWifiHelper().disableWifi();
                } else {
                    Log.info("APP Won't disable wifi due to screen");
                }
            }
            
            // The check runs whether or not a disable was attempted, so a refused disable also
            // stores the current time.
            if (owner.appContext.getWifiHelper().isWifiEnabled()) {
                owner.setDisabledTicks(Clock.now());
            } else {
                owner.setDisabledTicks(0L);
            }
        } catch (Throwable error) {
            Log.error(error, false);
        }
        TaskTracker.finish(this);
        return null; 
    }
    
    DisableWifiTask(BxApproval owner, Boolean force) { 
        this.owner = owner;
        this.force = force;
    }
    final BxApproval owner;
    final Boolean force;
}
