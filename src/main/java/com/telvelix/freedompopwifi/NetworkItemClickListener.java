/*
 * Handles a tap on a network in the list. If the service is suspended it first offers to resume;
 * if the network is already in use it says so; otherwise it asks the activity to connect.
 */
package com.telvelix.freedompopwifi;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

class NetworkItemClickListener implements AdapterView.OnItemClickListener {
    final SpotWiFi activity;
    final ArrayList<NetworkItem> items;

    NetworkItemClickListener(SpotWiFi a, ArrayList<NetworkItem> networkitems) {
        activity = a;
        items = networkitems;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        try {
            final NetworkItem i = items.get(position);
            // The resume dialog appears only when status is SUSPENDED and the account state is
            // neither 1 nor 4; with state 1 or 4 the tap goes on to the SSID check. The dialog's
            // listener carries this object and the item, so the connection can follow the resume.
            if (activity.status == BxLibrary.Status.SUSPENDED && (SpotWiFi.app.getAccount().getState().intValue() != 1 && SpotWiFi.app.getAccount().getState().intValue() != 4)) {
                activity.showConfirmDialog(R.string.resume_title, R.string.resume_message, R.string.resume_confirm, new ResumeClickListener(this, i));
            } else if (SpotWiFi.app.getWifiHelper().getSsid().equals(i.ssid)) {
                activity.showMessage(R.string.already_connected);
            } else {
                activity.connectTo(view, i);
            }
        } catch (Throwable e) {
            Log.error(e);
        }
    }
}
