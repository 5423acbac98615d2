/*
 * Forwards a tap on a hotspot's action control to SpotWiFi.runHotspotAction. It passes the tapped
 * view and the hotspot held by the list item this listener was built for.
 */
package com.telvelix.freedompopwifi;

import android.view.View;

class HotspotActionClickListener implements View.OnClickListener {

    final SpotWiFi spotWiFi;
    final HotspotListItem item;

    HotspotActionClickListener(SpotWiFi spotwifi, HotspotListItem listItem) {
        this.spotWiFi = spotwifi;
        this.item = listItem;
    }


    public void onClick(View v) {
        try {
            // Errors from the action are logged here and do not reach the click dispatcher.
            this.spotWiFi.runHotspotAction(v, this.item.hotspot);
        } catch (Throwable throwable) {
            Log.error(throwable);
        }
    }


}
