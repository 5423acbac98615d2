/*
 * Handles a connected-state change off the main thread. The second argument decides whether
 * BxApproval.onAssociated runs and which specific WifiEventDispatcher event follows the general
 * change event.
 */
package com.telvelix.freedompopwifi;

import android.os.AsyncTask;

class StateChangedTask extends AsyncTask<BxApproval.ConnectedState, Void, Void> {
    @Override // Thread
    protected Void doInBackground(BxApproval.ConnectedState... args) {
        TaskTracker.start(this, "StateChanged");
        try {
            // Needs at least two arguments. VERIFYING, TESTING_QUALITY and CONNECTED count as
            // associated, so onAssociated runs before any dispatch.
            if (args[1] == BxApproval.ConnectedState.VERIFYING || args[1] == BxApproval.ConnectedState.TESTING_QUALITY || args[1] == BxApproval.ConnectedState.CONNECTED) {
                owner.onAssociated();
            }
            
            // The general change event receives both arguments in order and is sent for every
            // state; at most one specific event follows it.
            WifiEventDispatcher.dispatchConnectedStateChanged(args[0], args[1]);
            if (args[1] == BxApproval.ConnectedState.CONNECTING) {
                WifiEventDispatcher.dispatchConnecting();
            } else if (args[1] == BxApproval.ConnectedState.ATTEMPTING_SIGN_IN) {
                WifiEventDispatcher.dispatchAttemptingSignIn();
            } else if (args[1] == BxApproval.ConnectedState.SIGN_IN_REQUIRED) {
                WifiEventDispatcher.dispatchSignInRequired();
            } else if (args[1] == BxApproval.ConnectedState.CONNECTED) {
                WifiEventDispatcher.dispatchConnected(owner.appContext.getWifiHelper().getSsid());
            }
        } catch (Throwable error) {
            Log.error(error);
        }
        TaskTracker.finish(this);
        return null; 
    }
    
    StateChangedTask(BxApproval owner) { this.owner = owner; }
    final BxApproval owner;
}
