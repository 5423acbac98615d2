package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps (Play services) position type: a latitude and a longitude in
 * degrees.
 */
public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
