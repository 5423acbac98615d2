/*
 * Handles a tap on a hotspot's connect control. It asks the SpotWiFi activity to connect to the
 * stored list item and then closes the popup.
 */
package com.telvelix.freedompopwifi;

import android.view.View;

class ConnectClickListener implements View.OnClickListener {

    final SpotWiFi spotWiFi;
    final HotspotListItem item;

    ConnectClickListener(SpotWiFi spotwifi, HotspotListItem listItem) {
        this.spotWiFi = spotwifi;
        this.item = listItem;
    }


    public void onClick(View v) {
        try {
            this.spotWiFi.connect(this.item);
            // Runs only after connect returns. If connect throws, the popup stays open and the
            // error is logged.
            this.spotWiFi.closePopup();
        } catch (Throwable throwable) {
            Log.error(throwable);
        }
    }


}
