/*
 * Orders hotspots by how far they lie from the activity's current latitude and longitude. Nearer
 * hotspots sort first.
 */
package com.telvelix.freedompopwifi;

import com.telvelix.freedompopwifi.BxLibrary.Hotspot;

import java.util.Comparator;

class HotspotDistanceComparator implements Comparator {

    final SpotWiFi spotWiFi;

    HotspotDistanceComparator(SpotWiFi spotWiFi) {
        this.spotWiFi = spotWiFi;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareDistance((Hotspot) o1, (Hotspot) o2);
    }


    public int compareDistance(Hotspot hotspot1, Hotspot hotspot2) {
        // Distance is the sum of the absolute latitude and longitude differences in degrees, not a
        // great-circle distance. For a device at 0,0, a hotspot at 1,2 scores 3 and one at 2,0.5
        // scores 2.5, so compare returns 1 and the second sorts first.
        double d1 = Math.abs(hotspot1.latitude.doubleValue() - this.spotWiFi.latitude.doubleValue()) + Math.abs(hotspot1.longitude.doubleValue() - this.spotWiFi.longitude.doubleValue());
        double d2 = Math.abs(hotspot2.latitude.doubleValue() - this.spotWiFi.latitude.doubleValue()) + Math.abs(hotspot2.longitude.doubleValue() - this.spotWiFi.longitude.doubleValue());
        return d1 > d2 ? 1 : d1 < d2 ? -1 : 0;
    }
}
