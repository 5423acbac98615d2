package com.telvelix.freedompopwifi;

import java.util.Comparator;

/**
 * Keeps how the user orders the hotspot list (preference "ListSortByName"): nearest first, or by
 * name.
 */
class ListSortOrder {
    final AppContext app;

    ListSortOrder(AppContext app) {
        this.app = app;
    }

    Boolean isSortByName() {
        return app.getPreferences().getBoolean("ListSortByName", false);
    }

    void setSortByName(Boolean byName) {
        app.getPreferences().putBoolean("ListSortByName", byName);
        app.getPreferences().commit();
    }

    Comparator getComparator(SpotWiFi spotWiFi) {
        return isSortByName() ? new NameComparator(this) : new HotspotDistanceComparator(spotWiFi);
    }
}
