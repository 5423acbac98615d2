package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps (Play services) marker options: anchor(float, float) sets the icon's
 * anchor (fractions of its width and height), title(String) the title.
 */
public class MarkerOptions {

    BitmapDescriptor icon;
    LatLng position;
    float anchorU = 0.5f;
    float anchorV = 1.0f;
    String title;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions anchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
