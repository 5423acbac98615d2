package com.google.android.gms.maps.marker;

/**
 * Stand-in for the Google Maps (Play services) info window adapter type: only named by
 * marker/internal/MarkerDelegate, which nothing uses.
 */
public interface InfoWindowAdapter {
}
