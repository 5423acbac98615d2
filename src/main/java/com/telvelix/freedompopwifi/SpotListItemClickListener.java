/*
 * Keeps the SpotWiFi activity for a list item click handler whose onItemClick takes no action.
 */
package com.telvelix.freedompopwifi;

import android.view.View;
import android.widget.AdapterView;

class SpotListItemClickListener implements AdapterView.OnItemClickListener {

    final SpotWiFi spotWiFi;


    SpotListItemClickListener(SpotWiFi spotwifi) {
        this.spotWiFi = spotwifi;
    }


    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }


}
