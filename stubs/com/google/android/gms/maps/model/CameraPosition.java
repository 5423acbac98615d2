package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps (Play services) camera position: the centre and the zoom level
 * (0 shows the whole world in 256 density-independent pixels; each level doubles the scale).
 */
public class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
