/*
 * Marks the screen on, clears the dirty mark and runs the auto-disable check on the owner in that
 * order, off the main thread, logging any failure so TaskTracker.finish still runs.
 */
package com.telvelix.freedompopwifi;

import android.os.AsyncTask;

class ScreenOnTask extends AsyncTask<Void, Void, Void> {
    @Override // Thread
    protected Void doInBackground(Void... args) {
        TaskTracker.start(this, "ScreenOn");
        try {
            owner.setScreenOn(true);
            owner.markNotDirty();
            owner.checkAutoDisable();
        } catch (Throwable error) {
            Log.error(error);
        }
        TaskTracker.finish(this);
        return null; 
    }
    
    ScreenOnTask(BxApproval owner) { this.owner = owner; }
    final BxApproval owner;
}
