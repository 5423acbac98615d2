/*
 * Polls once a second until wifi is associated and the approved wifi has a preapproval entry, then
 * starts a NotifyAssociationTask. Polling stops without a task as soon as wifi is off, and each
 * repost first removes a pending notifyAssociationRunnable so only one stays queued.
 */
package com.telvelix.freedompopwifi;

class NotifyAssociationScheduler implements Runnable {
    public void run() {
        try {
            Log.info("Notify association runnable");
            if (approval.appContext.getWifiHelper().isAssociated()) {
                if (approval.approvedWifi.getPreapproval() != null) {
                    // The task checks association and the preapproval again itself, because it
                    // runs later on another thread.
                    new NotifyAssociationTask(this).execute();
                } else if (approval.appContext.getWifiHelper().isWifiEnabled()) {
                    // Check again in a second
                    approval.mainHandler.removeCallbacks(approval.notifyAssociationRunnable);
                    approval.mainHandler.postDelayed(approval.notifyAssociationRunnable, 1000);
                }
            } else {
                if (approval.appContext.getWifiHelper().isWifiEnabled()) {
                    // Check again in a second
                    approval.mainHandler.removeCallbacks(approval.notifyAssociationRunnable);
                    approval.mainHandler.postDelayed(approval.notifyAssociationRunnable, 1000);
                }
            }
        } catch (Throwable error) {
            Log.error(error);
        }
    }
    
    NotifyAssociationScheduler(BxApproval approval) { this.approval = approval; }
    final BxApproval approval;
}
