package com.google.android.gms.maps.marker;

import com.google.android.gms.maps.model.Marker;

/**
 * Stand-in for the Google Maps (Play services) marker click listener (GoogleMap.setOnMarkerClickListener):
 * told of the marker a tap on the map view hits; true when it handled the tap.
 */
public interface OnMarkerClickListener {
    boolean onMarkerClick(Marker marker);
}
