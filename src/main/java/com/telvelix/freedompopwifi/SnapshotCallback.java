/*
 * Receives the bitmap captured by MapLoadedCallback and shows it in that callback's imageView. The
 * view is made visible once it has an image.
 */
package com.telvelix.freedompopwifi;

import android.graphics.Bitmap;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;

class SnapshotCallback implements GoogleMap.SnapshotReadyCallback {

    final MapLoadedCallback parent;

    SnapshotCallback(MapLoadedCallback callback) {
        this.parent = callback;
    }


    @Override
    public void onSnapshotReady(Bitmap bitmap) {
        try {
            this.parent.imageView.setImageBitmap(bitmap);
            // The view becomes visible only after the bitmap is set. If setting it throws, the
            // error is logged and the view is not shown.
            this.parent.imageView.setVisibility(View.VISIBLE);
        } catch (Throwable throwable) {
            Log.error(throwable);
        }
    }


}
