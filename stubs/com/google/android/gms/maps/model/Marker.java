package com.google.android.gms.maps.model;

/**
 * Stand-in for a Google Maps (Play services) marker: setAnchor, setTitle and setVisible change how it
 * shows. Each change asks the map to redraw.
 */
public class Marker {

    private final Runnable changed;
    private BitmapDescriptor icon;
    private LatLng position;
    private float anchorU;
    private float anchorV;
    private String title;
    private boolean visible = true;

    /** Made by the map from the options; changed is run after every change. */
    public Marker(MarkerOptions options, Runnable changed) {
        this.changed = changed;
        this.icon = options.icon;
        this.position = options.position;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.title = options.title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        changed.run();
    }

    public void setPosition(LatLng position) {
        this.position = position;
        changed.run();
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        changed.run();
    }

    public void setTitle(String title) {
        this.title = title;
        changed.run();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed.run();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return visible;
    }
}
