/*
 * Maps a choice in the list screen's popup menu to the matching btnList action on the activity.
 */
package com.telvelix.freedompopwifi;

import android.view.View;

class ListMenuActionListener extends MenuItemListener {
    final SpotWiFi activity;
    /**
     * String ids of the menu labels in menu order; the selected position indexes this array.
     */
    final Integer[] items;
    /**
     * Passed to every action; it is fixed at construction, not taken from the tapped row.
     */
    final View view;

    ListMenuActionListener(SpotWiFi a, Integer[] menuitems, View v) {
        super(a);
        activity = a;
        items = menuitems;
        view = v;
    }

    @Override
    public void onItemSelected(Integer position) {
        try {
            // Example: with items {menu_scan_qr_code, menu_clear_history}, position 1 calls
            // btnListClearHistory. An id with no case does nothing, and a position out of range
            // throws and is logged.
            switch (items[position]) {
                case R.string.menu_scan_qr_code:
                    activity.btnListScanQrCode(view);
                    break;
                case R.string.menu_unblock_all:
                    activity.btnListUnblockAll(view);
                    break;
                case R.string.menu_forget_all:
                    activity.btnListForgetAll(view);
                    break;
                case R.string.menu_clear_history:
                    activity.btnListClearHistory(view);
                    break;
            }
        } catch (Throwable e) {
            Log.error(e);
        }
    }
}
