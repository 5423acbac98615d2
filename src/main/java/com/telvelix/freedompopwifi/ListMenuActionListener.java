package com.telvelix.freedompopwifi;

import android.view.View;

/**
 * List-only menu dispatch. The position picks an id from items, only the four list actions are
 * handled, and any other id is ignored.
 */
class ListMenuActionListener extends MenuItemListener {
    final SpotWiFi activity;
    final Integer[] items;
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
            switch (items[position]) {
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
