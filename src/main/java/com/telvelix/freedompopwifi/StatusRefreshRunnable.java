/*
 * Refreshes the library status and the activity's status views, and reschedules itself every five
 * seconds while the app is active and the list or detail layout is visible.
 */
package com.telvelix.freedompopwifi;

import android.view.View;

class StatusRefreshRunnable implements Runnable {
    
    final SpotWiFi spotWiFi;
    
    StatusRefreshRunnable(SpotWiFi spotwifi) {
        this.spotWiFi = spotwifi;
    }


    public void run() {
        try {
            // While any pending task exists, the run does nothing and does not reschedule.
            // Refreshing then waits until refreshRunnable is posted again.
            if (this.spotWiFi.pendingTasks.size() <= 0) {
                this.spotWiFi.status = SpotWiFi.bxLibrary.getStatus();
                this.spotWiFi.updateView(false);
                this.spotWiFi.updateStatus();
                if (SpotWiFi.app.isActive() && ((this.spotWiFi.listLayout != null && this.spotWiFi.listLayout.getVisibility() == View.VISIBLE) || (this.spotWiFi.detailLayout != null && this.spotWiFi.detailLayout.getVisibility() == View.VISIBLE))) {
                    // Removing before posting keeps a single queued refresh. When the app is
                    // inactive or both layouts are hidden or null, nothing is queued and the loop
                    // stops.
                    this.spotWiFi.handler.removeCallbacks(this.spotWiFi.refreshRunnable);
                    this.spotWiFi.handler.postDelayed(this.spotWiFi.refreshRunnable, 5000L);
                }
            }
        } catch (Throwable throwable) {
            Log.error(throwable);
        }
    }

}
