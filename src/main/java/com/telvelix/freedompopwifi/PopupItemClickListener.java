/*
 * Handles a tap in a popup menu list: it logs the title, dismisses the popup, then passes the
 * position to a MenuItemListener such as the list or map menu listeners.
 */
package com.telvelix.freedompopwifi;

import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import java.util.ArrayList;

class PopupItemClickListener implements AdapterView.OnItemClickListener {
    final SpotWiFi activity;
    final ArrayList<PopupItem> items;
    final PopupWindow popup;
    final MenuItemListener listener;

    PopupItemClickListener(SpotWiFi a, ArrayList<PopupItem> menuitems, PopupWindow p, MenuItemListener l) {
        activity = a;
        items = menuitems;
        popup = p;
        listener = l;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        try {
            Log.debug(">>> Popup menu clicked: \"" + items.get(position).title + "\"");
            // The popup is dismissed before the chosen action runs; an invalid position throws at
            // the log line above and leaves the popup open.
            popup.dismiss();
            listener.onItemSelected(position);
        } catch (Throwable e) {
            Log.error(e);
        }
    }
}
