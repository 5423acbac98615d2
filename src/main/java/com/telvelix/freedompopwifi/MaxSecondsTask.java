/*
 * Runs BxApproval.checkApprovedWifi off the main thread, reaching it through the scheduler that
 * created it, and logs any failure so TaskTracker.finish is still called.
 */
package com.telvelix.freedompopwifi;

import android.os.AsyncTask;

class MaxSecondsTask extends AsyncTask<Void, Void, Void> {
    @Override // Thread
    protected Void doInBackground(Void... args) {
        TaskTracker.start(this, "MaxSeconds");
        try {
            Log.info("APP Check if max seconds reached");
            owner.approval.checkApprovedWifi();
        } catch (Throwable error) {
            Log.error(error);
        }
        TaskTracker.finish(this);
        return null; 
    }
    
    MaxSecondsTask(MaxSecondsScheduler owner) { this.owner = owner; }
    final MaxSecondsScheduler owner;
}
