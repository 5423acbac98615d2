/*
 * Searches for the activity's searchText as a place and moves the map there. The search runs in
 * the background and stores its matches in results. onPostExecute, on the UI thread, hides the
 * progress that SearchClickListener showed, then either centres the map on the first match or
 * reports that nothing was found.
 */
package com.telvelix.freedompopwifi;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

class SearchMapTask extends AsyncTask<Void,Integer,Void> {
    final SearchClickListener clickListener;
    final View view;
    /**
     * Stays null if the search throws, and a null result is then reported as not found.
     */
    private ArrayList<GeoMatch> results = null;

    SearchMapTask(SearchClickListener parent, View button) {
        clickListener = parent;
        view = button;
    }

    @Override
    protected Void doInBackground(Void... params) {
        TaskTracker.start(this, "SearchMap");
        try {
            results = SpotWiFi.app.getLocation().search(clickListener.activity.searchText, true, 0.0, 0.0);
        } catch (Throwable e) {
            Log.error(e);
        }
        TaskTracker.finish(this);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            clickListener.activity.hideProgress();
            if (results != null && results.size() > 0) {
                // The loop breaks after its first pass, so only the first match is used.
                for (GeoMatch res : results) {
                    Toast.makeText(view.getContext(), res.name, Toast.LENGTH_LONG).show();
                    GoogleMap map = clickListener.activity.getMap();
                    if (map != null) {
                        // The centre moves at once; the zoom to level 15 is animated afterwards.
                        CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(res.latitude.doubleValue(), res.longitude.doubleValue()));
                        CameraUpdate zoom = CameraUpdateFactory.zoomTo(15.0f);
                        map.moveCamera(center);
                        map.animateCamera(zoom);
                    }
                    // Set even when getMap() returned null and the camera did not move.
                    clickListener.activity.mapMode = 2;
                    break;
                }
            } else {
                Toast.makeText(view.getContext(), view.getContext().getString(R.string.map_search_not_found), Toast.LENGTH_LONG).show();
            }
        } catch (Throwable e) {
            Log.error(e);
        }
    }
}
