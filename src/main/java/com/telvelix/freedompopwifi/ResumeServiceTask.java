/*
 * Resumes the service and then connects. The background step starts the library and turns Wi-Fi on
 * if it is neither on nor turning on. The UI-thread step hides the progress that
 * ResumeClickListener showed, refreshes the status and connects to the chosen network.
 */
package com.telvelix.freedompopwifi;

import android.os.AsyncTask;
import android.view.View;

class ResumeServiceTask extends AsyncTask<Void,Integer,Void> {
    final ResumeClickListener parent;
    final View view;

    ResumeServiceTask(ResumeClickListener a, View v) {
        parent = a;
        view = v;
    }

    @Override
    protected Void doInBackground(Void... params) {
        TaskTracker.start(this, "ResumeService");
        try {
            SpotWiFi.bxLibrary.start();
            if (!SpotWiFi.app.getWifiHelper().isWifiEnabled() && !SpotWiFi.app.getWifiHelper().isEnabling()) {
                SpotWiFi.app.getWifiHelper().enableWifi();
            }
        } catch (Throwable e) {
            // Errors are only logged, so onPostExecute still runs and still tries to connect.
            Log.error(e, false);
        }
        TaskTracker.finish(this);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            parent.parent.activity.hideProgress();
            parent.parent.activity.refreshStatus(false);
            // Outside the map tab the home status screen opens before connecting; on the map tab
            // the current view stays.
            if (parent.parent.activity.currentTab.intValue() != R.id.tab_map) {
                parent.parent.activity.btnHomeStatus(null);
            }
            // The item and view come from the original tap, reached through the two parent links.
            parent.parent.activity.connectTo(view, parent.item);
        } catch (Throwable e) {
            Log.error(e);
        }
    }
}
