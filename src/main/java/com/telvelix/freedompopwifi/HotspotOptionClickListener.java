/*
 * Opens the options for a list item's hotspot, anchored to the tapped view, and then closes the
 * current popup.
 */
package com.telvelix.freedompopwifi;

import android.view.View;

class HotspotOptionClickListener implements View.OnClickListener {

    final SpotWiFi spotWiFi;
    final HotspotListItem item;

    HotspotOptionClickListener(SpotWiFi spotwifi, HotspotListItem listItem) {
        this.spotWiFi = spotwifi;
        this.item = listItem;
    }


    public void onClick(View v) {
        try {
            this.spotWiFi.showHotspotOptions(v, this.item.hotspot);
            // Skipped when showHotspotOptions throws, so the popup then stays open.
            this.spotWiFi.closePopup();
        } catch (Throwable throwable) {
            Log.error(throwable);
        }
    }


}
