/*
 * Handles a tap on a navigation drawer row: it logs the row's title, closes the drawer, then
 * passes the position to the DrawerListener.
 */
package com.telvelix.freedompopwifi;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

class DrawerItemClickListener implements AdapterView.OnItemClickListener {
    final SpotWiFi activity;
    final ArrayList<DrawerItem> items;
    final DrawerListener listener;

    DrawerItemClickListener(SpotWiFi a, ArrayList<DrawerItem> menuitems, DrawerListener l) {
        activity = a;
        items = menuitems;
        listener = l;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        try {
            // A position outside items throws here and is logged, so the drawer stays open and the
            // listener is not called.
            Log.debug(">>> Drawer menu clicked: \"" + items.get(position).title + "\"");
            activity.closeDrawer();
            listener.onItemClicked(position);
        } catch (Throwable e) {
            Log.error(e);
        }
    }
}
