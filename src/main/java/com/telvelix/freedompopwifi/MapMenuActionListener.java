package com.telvelix.freedompopwifi;

import android.view.View;

/**
 * Runs the map or list action matching the string id stored at the chosen position.
 */
class MapMenuActionListener extends MenuItemListener {
    final SpotWiFi activity;
    final Integer[] items;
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
            // Dispatch uses the id at items[position], not the position itself, so menu order can
            // change freely. Ids without a case do nothing; the last four cases match
            // ListMenuActionListener.
            switch (items[position]) {
                case 2131099846:
                    activity.btnMapSatellite(view);
                    break;
                case 2131099847:
                    activity.btnMapRoadMap(view);
                    break;
                case 2131099848:
                    activity.btnMapDownloadHotspots(view);
                    break;
                case 2131099864:
                    activity.btnListScanQrCode(view);
                    break;
                case 2131099880:
                    activity.btnListUnblockAll(view);
                    break;
                case 2131099884:
                    activity.btnListForgetAll(view);
                    break;
                case 2131099888:
                    activity.btnListClearHistory(view);
                    break;
            }
        } catch (Throwable e) {
            Log.error(e);
        }
    }
}
