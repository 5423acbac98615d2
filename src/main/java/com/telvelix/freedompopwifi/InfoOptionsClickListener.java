/*
 * Passes a tapped info control to SpotWiFi.btnListHotspotInfoOptions. Before the call, the list
 * item's hotspot is attached to the view as its tag.
 */
package com.telvelix.freedompopwifi;

import android.view.View;

class InfoOptionsClickListener implements View.OnClickListener {

    final SpotWiFi spotWiFi;
    final HotspotListItem item;

    InfoOptionsClickListener(SpotWiFi spotwifi, HotspotListItem listItem) {
        this.spotWiFi = spotwifi;
        this.item = listItem;
    }


    public void onClick(View v) {
        try {
            // The view is the only argument btnListHotspotInfoOptions gets, so the hotspot travels
            // on its tag.
            v.setTag(this.item.hotspot);
            this.spotWiFi.btnListHotspotInfoOptions(v);
        } catch (Throwable throwable) {
            Log.error(throwable);
        }
    }


}
