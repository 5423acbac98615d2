package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps (Play services) map-loaded callback, under the name the app uses:
 * a() runs once the map view has its size and can draw (see GoogleMap.setOnMapLoadedCallback).
 */
public interface o {
    void a();
}
