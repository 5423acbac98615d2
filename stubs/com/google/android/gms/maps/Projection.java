package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Google Maps (Play services) projection between positions and view pixels. The
 * world is a Mercator square of 256 * 2^zoom density-independent pixels, with the camera's centre
 * in the middle of the view. The host reads the visible area from the view's corners.
 */
public class Projection {

    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height, float density) {
        this.worldSize = 256.0 * Math.pow(2.0, zoom) * density;
        this.width = width;
        this.height = height;
        this.centerX = worldX(target.longitude);
        this.centerY = worldY(target.latitude);
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * worldSize;
    }

    public Point toScreenLocation(LatLng position) {
        return new Point((int) Math.round(worldX(position.longitude) - centerX + width / 2.0),
                (int) Math.round(worldY(position.latitude) - centerY + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centerX + point.x - width / 2.0;
        double y = centerY + point.y - height / 2.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / worldSize))));
        return new LatLng(latitude, x / worldSize * 360.0 - 180.0);
    }
}
