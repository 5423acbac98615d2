package com.telvelix.freedompopwifi;

/**
 * Runs the drawer entry at a position.
 */
interface DrawerListener {
    void onItemClicked(int position);
}
