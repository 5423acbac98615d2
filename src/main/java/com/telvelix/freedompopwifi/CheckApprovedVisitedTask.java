/*
 * Runs the approved wifi's visited check and then BxApproval.onAssociated, in that order, on a
 * background thread, logging any failure so the TaskTracker finish call is still reached.
 */
package com.telvelix.freedompopwifi;

import android.os.AsyncTask;

class CheckApprovedVisitedTask extends AsyncTask<Void, Void, Void> {
    @Override // Thread
    protected Void doInBackground(Void... args) {
        TaskTracker.start(this, "CheckApprovedVisited");
        try {
            owner.approvedWifi.checkVisited();
            owner.onAssociated();
        } catch (Throwable error) {
            Log.error(error);
        }
        TaskTracker.finish(this);
        return null; 
    }
    
    CheckApprovedVisitedTask(BxApproval owner) { this.owner = owner; }
    final BxApproval owner;
}
