package com.telvelix.freedompopwifi;

/**
 * An entry of the side drawer.
 */
class DrawerItem {
    final String title;

    DrawerItem(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }
}
