package com.telvelix.freedompopwifi;

/**
 * Runs the entry picked at a position of a popup menu (PopupItemClickListener).
 */
abstract class MenuItemListener {
    final SpotWiFi spotWiFi;

    MenuItemListener(SpotWiFi spotWiFi) {
        this.spotWiFi = spotWiFi;
    }

    public abstract void onItemSelected(Integer position);
}
