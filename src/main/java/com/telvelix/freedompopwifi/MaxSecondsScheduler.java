/*
 * Handler-side runnable that starts a MaxSecondsTask with execute(), which on Honeycomb and later
 * runs on AsyncTask's shared serial executor.
 */
package com.telvelix.freedompopwifi;

class MaxSecondsScheduler implements Runnable {
    public void run() {
        try {
            new MaxSecondsTask(this).execute();
        } catch (Throwable error) {
            Log.error(error);
        }
    }
    
    MaxSecondsScheduler(BxApproval approval) { this.approval = approval; }
    final BxApproval approval;
}
