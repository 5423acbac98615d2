/*
 * Waits until a GoogleMap has finished loading, then requests a bitmap snapshot of it.
 * SnapshotCallback receives the bitmap and shows it in imageView.
 */
package com.telvelix.freedompopwifi;

import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;

class MapLoadedCallback implements GoogleMap.OnMapLoadedCallback {

    final SpotWiFi spotWiFi;
    final GoogleMap map;
    final ImageView imageView;

    MapLoadedCallback(SpotWiFi spotwifi, GoogleMap googleMap, ImageView imageView) {
        this.spotWiFi = spotwifi;
        this.map = googleMap;
        this.imageView = imageView;
    }


    public void onMapLoaded() {
        // Requesting the snapshot only after the load callback means the captured image shows the
        // rendered map.
        this.map.snapshot(new SnapshotCallback(this));
    }


}
