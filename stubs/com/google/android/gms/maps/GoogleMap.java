package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Stand-in for the Google Maps (Play services) map: clear() removes all markers, moveCamera moves
 * the camera, animateCamera moves it too (no animation here). It keeps the markers, the camera and the map type, and draws them plainly in its MapView: a
 * background tinted by map type, each visible marker's icon (or a dot) at its projected position,
 * and its title beside it.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    /** Runs once the map view has its size and can draw (see setOnMapLoadedCallback). */
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    /** Told after every camera move and when the view gets its size (the visible area changed). */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /**
     * Stand-in for the Google Maps (Play services) marker click listener (setOnMarkerClickListener):
     * told of the marker a tap on the map view hits; true when it handled the tap.
     */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /**
     * Stand-in for the Google Maps (Play services) info window adapter type: only named by
     * model/internal/MarkerDelegate, which nothing uses.
     */
    public interface InfoWindowAdapter {
    }

    private final MapView view;
    private final ArrayList<Marker> markers = new ArrayList<Marker>();
    private final Runnable redraw = new Runnable() {
        public void run() {
            view.postInvalidate();
        }
    };
    private LatLng target = new LatLng(0.0, 0.0);
    private float zoom = 2.0f;
    private int mapType = MAP_TYPE_NORMAL;
    private OnCameraChangeListener cameraListener = null;
    private OnMarkerClickListener markerClickListener = null;
    private OnMapLoadedCallback loadedCallback = null;
    private boolean loaded = false;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, redraw);
        synchronized (markers) {
            markers.add(marker);
        }
        redraw.run();
        return marker;
    }

    public void clear() {
        synchronized (markers) {
            markers.clear();
        }
        redraw.run();
    }

    public void moveCamera(CameraUpdate update) {
        synchronized (this) {
            if (update.target != null) {
                target = update.target;
            }
            if (update.zoom != null) {
                zoom = update.zoom.floatValue();
            }
        }
        redraw.run();
        cameraChanged();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public synchronized CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Projection getProjection() {
        return projection(view.getWidth(), view.getHeight());
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        redraw.run();
    }

    public int getMapType() {
        return mapType;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** A tap at x, y on the view: the listener gets the topmost shown marker whose icon (or dot) is there. */
    void tap(float x, float y) {
        float dot = 6.0f * view.getResources().getDisplayMetrics().density;
        Projection projection = getProjection();
        Marker[] shown;
        synchronized (markers) {
            shown = markers.toArray(new Marker[markers.size()]);
        }
        for (int i = shown.length - 1; i >= 0; i--) {
            Marker marker = shown[i];
            if (markerClickListener == null || !marker.isVisible() || marker.getPosition() == null) {
                continue;
            }
            Point point = projection.toScreenLocation(marker.getPosition());
            RectF bounds = new RectF(point.x - dot, point.y - dot, point.x + dot, point.y + dot);
            if (marker.getIcon() != null) {
                Bitmap icon = marker.getIcon().getBitmap();
                bounds.offsetTo(point.x - marker.getAnchorU() * icon.getWidth(), point.y - marker.getAnchorV() * icon.getHeight());
                bounds.right = bounds.left + icon.getWidth();
                bounds.bottom = bounds.top + icon.getHeight();
            }
            if (bounds.contains(x, y)) {
                markerClickListener.onMarkerClick(marker);
                return;
            }
        }
    }

    /** callback.onMapLoaded() runs once the view has its size, at once (posted) if it already has. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (loaded) {
            postLoaded();
        }
    }

    /** Draws the map as it stands into a bitmap of the view's size (256 square before layout). */
    public void snapshot(SnapshotReadyCallback callback) {
        int width = view.getWidth() > 0 ? view.getWidth() : 256;
        int height = view.getHeight() > 0 ? view.getHeight() : 256;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap), width, height);
        callback.onSnapshotReady(bitmap);
    }

    void sized() {
        if (!loaded) {
            loaded = true;
            if (loadedCallback != null) {
                postLoaded();
            }
        }
        cameraChanged();
    }

    private void postLoaded() {
        final OnMapLoadedCallback callback = loadedCallback;
        view.post(new Runnable() {
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    private void cameraChanged() {
        if (cameraListener != null) {
            cameraListener.onCameraChange(getCameraPosition());
        }
    }

    private Projection projection(int width, int height) {
        CameraPosition camera = getCameraPosition();
        return new Projection(camera.target, camera.zoom, width, height, view.getResources().getDisplayMetrics().density);
    }

    void draw(Canvas canvas, int width, int height) {
        boolean satellite = mapType == MAP_TYPE_SATELLITE;
        canvas.drawColor(satellite ? 0xFF3B5236 : 0xFFECE8DC);
        float density = view.getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(12.0f * density);
        Projection projection = projection(width, height);
        Marker[] shown;
        synchronized (markers) {
            shown = markers.toArray(new Marker[markers.size()]);
        }
        for (Marker marker : shown) {
            if (!marker.isVisible() || marker.getPosition() == null) {
                continue;
            }
            Point point = projection.toScreenLocation(marker.getPosition());
            float right = point.x + 6.0f * density;
            float middle = point.y;
            if (marker.getIcon() != null) {
                Bitmap icon = marker.getIcon().getBitmap();
                float left = point.x - marker.getAnchorU() * icon.getWidth();
                float top = point.y - marker.getAnchorV() * icon.getHeight();
                canvas.drawBitmap(icon, left, top, null);
                right = left + icon.getWidth();
                middle = top + icon.getHeight() / 2.0f;
            } else {
                paint.setColor(0xFFD03030);
                canvas.drawCircle(point.x, point.y, 6.0f * density, paint);
            }
            if (marker.getTitle() != null) {
                paint.setColor(satellite ? 0xFFFFFFFF : 0xFF202020);
                canvas.drawText(marker.getTitle(), right + 4.0f * density, middle + 4.0f * density, paint);
            }
        }
    }
}
