/*
 * Maps a choice in the map screen's popup menu to an activity action: three map actions, plus the
 * same four list actions that ListMenuActionListener handles.
 */
package com.telvelix.freedompopwifi;

import android.view.View;

class MapMenuActionListener extends MenuItemListener {
    final SpotWiFi activity;
    /**
     * Label string ids in menu order; items[position] selects the case below.
     */
    final Integer[] items;
    /**
     * Passed unchanged to whichever action is chosen.
     */
    final View view;

    MapMenuActionListener(SpotWiFi a, Integer[] menuitems, View v) {
        super(a);
        activity = a;
        items = menuitems;
        view = v;
    }

    @Override
    public void onItemSelected(Integer position) {
        try {
            // Cases match by label id, not by position, so the menu can list any subset in any
            // order. An id with no case is ignored, and an index past the end of the array is
            // logged.
            switch (items[position]) {
                case R.string.menu_satellite:
                    activity.btnMapSatellite(view);
                    break;
                case R.string.menu_road_map:
                    activity.btnMapRoadMap(view);
                    break;
                case R.string.menu_download_hotspots:
                    activity.btnMapDownloadHotspots(view);
                    break;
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
