package com.telvelix.freedompopwifi;

/**
 * An entry of a popup menu.
 */
class PopupItem {
    final String title;

    PopupItem(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }
}
