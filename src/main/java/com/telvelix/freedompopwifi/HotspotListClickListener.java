/*
 * Opens the hotspot behind a tapped row of an AdapterView. The row position indexes into the items
 * list the listener was built with, so that list must stay in the same order as the adapter's
 * rows.
 */
package com.telvelix.freedompopwifi;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

class HotspotListClickListener implements AdapterView.OnItemClickListener {

    final SpotWiFi spotWiFi;
    final ArrayList items;

    HotspotListClickListener(SpotWiFi spotwifi, ArrayList arraylist) {
        this.spotWiFi = spotwifi;
        this.items = arraylist;
    }


    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // A position past the end of items throws. The catch logs it and nothing opens.
            HotspotListItem item = (HotspotListItem) this.items.get(position);
            this.spotWiFi.openListItem(item, true);
        } catch (Throwable throwable) {
            Log.error(throwable);
        }
    }


}
