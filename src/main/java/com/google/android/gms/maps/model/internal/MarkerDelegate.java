/*
 * Declares the operations on one map marker handle: reading and changing its alpha, anchor,
 * rotation, z-index, flat and draggable flags, icon, info-window adapter and click listener, plus
 * removal and comparison with another handle. It extends IInterface and every method declares
 * RemoteException, so callers must handle a failed Binder call on each access.
 */
package com.google.android.gms.maps.model.internal;

import android.os.IInterface;
import android.os.RemoteException;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;

public interface MarkerDelegate extends IInterface {
    float getAlpha() throws RemoteException;
    float getAnchorX() throws RemoteException;
    float getAnchorY() throws RemoteException;
    /**
     * No matching color setter is declared here.
     */
    int getColor() throws RemoteException;
    String getId() throws RemoteException;
    InfoWindowAdapter getInfoWindowAdapter() throws RemoteException;
    OnMarkerClickListener getOnClickListener() throws RemoteException;
    float getRotation() throws RemoteException;
    float getZIndex() throws RemoteException;
    boolean isDraggable() throws RemoteException;
    boolean isFlat() throws RemoteException;
    /**
     * Compares against another delegate rather than relying on object identity of the two handles.
     */
    boolean isSameMarker(MarkerDelegate markerDelegate) throws RemoteException;
    void remove() throws RemoteException;
    void setAlpha(float alpha) throws RemoteException;
    /**
     * Both anchor coordinates are set in one call but read back through the separate getters
     * above.
     */
    void setAnchor(float anchorX, float anchorY) throws RemoteException;
    void setDraggable(boolean draggable) throws RemoteException;
    void setFlat(boolean flat) throws RemoteException;
    /**
     * Write-only here: no icon getter is declared.
     */
    void setIcon(BitmapDescriptor bitmapDescriptor) throws RemoteException;
    void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter) throws RemoteException;
    void setInfoWindowAnchorX(float anchorU) throws RemoteException;
    void setOnClickListener(OnMarkerClickListener onMarkerClickListener) throws RemoteException;
    void setRotation(float rotation) throws RemoteException;
    void setZIndex(float zIndex) throws RemoteException;
}
