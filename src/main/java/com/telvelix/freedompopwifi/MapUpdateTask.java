/*
 * Builds the map markers for the hotspot list. doInBackground groups the hotspots into MapCluster
 * entries and picks an icon and title text for each. onPostExecute then places them on the
 * GoogleMap. A positive hotspotId shows just that hotspot on a cleared map. Otherwise the task
 * collects the hotspots inside the given bounds, and merges nearby ones when zoomed out. It then
 * recycles existing markers through SpotWiFi's visibleMarkers and spareMarkers, and stores the
 * clusters in SpotWiFi.mapClusters. Both phases hold SpotWiFi.mapLock while they read hotspots or
 * touch markers.
 */
package com.telvelix.freedompopwifi;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;

import com.telvelix.freedompopwifi.BxLibrary.Hotspot;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Iterator;

class MapUpdateTask extends AsyncTask<Void, Integer, Void> {

    final SpotWiFi spotWiFi;
    /**
     * Above 0 selects single-hotspot mode. 0 or below selects overview mode with bounds and
     * clustering, and in that mode history state and marker recycling are used.
     */
    final Long hotspotId;
    /**
     * The four bounds are inclusive and only apply in overview mode.
     */
    final Double maxLatitude;
    final Double minLatitude;
    final Double maxLongitude;
    final Double minLongitude;
    /**
     * Measured in the same degree units as the coordinates. Longitude and latitude differences are
     * each compared against it separately.
     */
    final Double clusterRadius;
    final GoogleMap map;
    /**
     * Width and height only appear in the debug log line in onPostExecute.
     */
    final Double mapWidth;
    final Double mapHeight;

    /**
     * Filled in the background and read in onPostExecute. In overview mode this list object
     * becomes SpotWiFi.mapClusters.
     */
    ArrayList clusters = new ArrayList();
    BitmapDrawable baseIcon = null;
    BitmapDrawable ownIcon = null;
    BitmapDrawable historyIcon = null;
    /**
     * Rebuilt for each multi-hotspot cluster, because the drawn label carries that cluster's
     * count.
     */
    BitmapDrawable countIcon = null;
    BitmapDescriptor baseDescriptor = null;
    BitmapDescriptor ownDescriptor = null;
    BitmapDescriptor historyDescriptor = null;
    BitmapDescriptor countDescriptor = null;

    MapUpdateTask(SpotWiFi spotWiFi, Long hotspotId, Double maxLatitude, Double minLatitude, Double maxLongitude, Double minLongitude, Double clusterRadius, GoogleMap map, Double mapWidth, Double mapHeight) {
        this.spotWiFi = spotWiFi;
        this.hotspotId = hotspotId;
        this.maxLatitude = maxLatitude;
        this.minLatitude = minLatitude;
        this.maxLongitude = maxLongitude;
        this.minLongitude = minLongitude;
        this.clusterRadius = clusterRadius;
        this.map = map;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
    }

    @Override // android.os.AsyncTask
    protected Void doInBackground(Void... voids) {
        TaskTracker.start(this, "UpdateMap");
        try {
            // All three pin icons come from the same drawable, tinted with different colors for
            // ordinary, own and history hotspots.
            this.baseIcon = (BitmapDrawable) spotWiFi.tintDrawable(R.drawable.map_pin, spotWiFi.getResources().getColor(R.color.map_marker));
            this.ownIcon = (BitmapDrawable) spotWiFi.tintDrawable(R.drawable.map_pin, spotWiFi.getResources().getColor(R.color.map_marker_own));
            this.historyIcon = (BitmapDrawable) spotWiFi.tintDrawable(R.drawable.map_pin, spotWiFi.getResources().getColor(R.color.map_marker_history));
            // A failure here is swallowed and leaves some descriptors null. The check below then
            // skips clustering, so clusters stays empty. In overview mode onPostExecute hides
            // every existing marker.
            try {
                this.baseDescriptor = BitmapDescriptorFactory.fromBitmap(this.baseIcon.getBitmap());
                this.ownDescriptor = BitmapDescriptorFactory.fromBitmap(this.ownIcon.getBitmap());
                this.historyDescriptor = BitmapDescriptorFactory.fromBitmap(this.historyIcon.getBitmap());
            } catch (Throwable ignored) {
            }
            if (!(this.baseDescriptor == null || this.ownDescriptor == null || this.historyDescriptor == null)) {
                // Held while hotspots are read, so this pass does not overlap the onPostExecute
                // work that takes the same lock on the UI thread.
                synchronized (SpotWiFi.mapLock) {
                    if (this.hotspotId.longValue() > 0) {
                        Iterator hotspotIterator = this.spotWiFi.hotspots.iterator();
                        while (true) {
                            if (!hotspotIterator.hasNext()) {
                                break;
                            }
                            Hotspot hotspot = (Hotspot) hotspotIterator.next();
                            // Only the first hotspot with a matching id is used. If none matches,
                            // clusters stays empty and the map is just cleared.
                            if (hotspot.id.equals(this.hotspotId)) {
                                MapCluster cluster = new MapCluster(this.spotWiFi);
                                cluster.hotspot = hotspot;
                                cluster.latitudeSum = hotspot.latitude;
                                cluster.longitudeSum = hotspot.longitude;
                                this.clusters.add(cluster);
                                break;
                            }
                        }
                    } else {
                        // The old selection is dropped at the start of an overview rebuild,
                        // because the markers are about to be reassigned.
                        this.spotWiFi.selectedMarker = null;
                        Iterator hotspotIterator = this.spotWiFi.hotspots.iterator();
                        while (hotspotIterator.hasNext()) {
                            Hotspot hotspot = (Hotspot) hotspotIterator.next();
                            if (hotspot.latitude.doubleValue() <= this.maxLatitude.doubleValue() && hotspot.latitude.doubleValue() >= this.minLatitude.doubleValue() && hotspot.longitude.doubleValue() <= this.maxLongitude.doubleValue() && hotspot.longitude.doubleValue() >= this.minLongitude.doubleValue()) {
                                MapCluster cluster = null;
                                // Merging happens only when mapZoom is below clusterZoom. At or
                                // above it, each hotspot inside the bounds gets a cluster of its
                                // own.
                                if (this.spotWiFi.mapZoom < this.spotWiFi.clusterZoom) {
                                    // look back through the clusters for one within the radius of this hotspot
                                    Integer index = Integer.valueOf(this.clusters.size() - 1);
                                    while (true) {
                                        if (index.intValue() < 0) {
                                            break;
                                        }
                                        cluster = (MapCluster) this.clusters.get(index.intValue());
                                        // Stopping here finds every nearby cluster only if
                                        // hotspots arrive in ascending longitude order. The test
                                        // is signed, so a cluster whose longitude lies beyond the
                                        // radius on the other side is still examined. Distances
                                        // are measured against each cluster's first hotspot, not
                                        // its running centre.
                                        if (hotspot.longitude.doubleValue() - cluster.hotspot.longitude.doubleValue() > this.clusterRadius.doubleValue()) {
                                            cluster = null;
                                            break;
                                        } else if (Math.abs(hotspot.latitude.doubleValue() - cluster.hotspot.latitude.doubleValue()) > this.clusterRadius.doubleValue()) {
                                            index = Integer.valueOf(index.intValue() - 1);
                                            cluster = null;
                                        } else {
                                            break;
                                        }
                                    }
                                }
                                if (cluster == null) {
                                    MapCluster newCluster = new MapCluster(this.spotWiFi);
                                    newCluster.hotspot = hotspot;
                                    newCluster.latitudeSum = hotspot.latitude;
                                    newCluster.longitudeSum = hotspot.longitude;
                                    this.clusters.add(newCluster);
                                } else {
                                    // The count and both coordinate sums grow together, so
                                    // dividing a sum by the count later gives the mean position.
                                    Integer previousCount = cluster.count;
                                    cluster.count = Integer.valueOf(cluster.count.intValue() + 1);
                                    cluster.latitudeSum = Double.valueOf(cluster.latitudeSum.doubleValue() + hotspot.latitude.doubleValue());
                                    cluster.longitudeSum = Double.valueOf(cluster.longitudeSum.doubleValue() + hotspot.longitude.doubleValue());
                                }
                            }
                        }
                    }
                    // Second pass: choose the icon, status text and centre for every cluster
                    // collected above.
                    Iterator clusterIterator = this.clusters.iterator();
                    while (clusterIterator.hasNext()) {
                        MapCluster cluster = (MapCluster) clusterIterator.next();
                        Integer hotspotKind = 0;
                        Integer iconType = 0;
                        String statusText = "";
                        Hotspot hotspot = cluster.hotspot;
                        // A cluster that has merged other hotspots always gets the count icon.
                        // Records, hidden state and history are then not consulted.
                        if (cluster.count.intValue() > 1) {
                            iconType = 3;
                        } else {
                            // Without a stored record, the hotspot keeps the base icon and an
                            // empty status text.
                            AddressRecord record = SpotWiFi.app.getAddressTable().getById(hotspot.id);
                            if (record != null) {
                                // A hidden or expired record drops the cluster. Its
                                // null position makes onPostExecute skip it.
                                if (record.editable.intValue() != PreapprovedDao.EDITABLE_HIDDEN && record.expiration.longValue() > Clock.now()) {
                                    // Records marked user, shared or locked get the own icon. In
                                    // overview mode a history entry found below can still override
                                    // it.
                                    if (record.editable.intValue() == PreapprovedDao.EDITABLE_USER || record.editable.intValue() == PreapprovedDao.EDITABLE_SHARED || record.editable.intValue() == PreapprovedDao.EDITABLE_LOCKED) {
                                        iconType = 1;
                                        hotspotKind = 1;
                                    }
                                    // History is checked only in overview mode, so a
                                    // single-hotspot map always shows the base or own icon.
                                    if (this.hotspotId.longValue() == 0) {
                                        if (SpotWiFi.app.blacklistStore().contains("", hotspot.SSID, hotspot.latitude, hotspot.longitude)) {
                                            iconType = 2;
                                        }
                                        // An entry with finishedAt of Long.MAX_VALUE has no end
                                        // time and selects the blocked texts; any other finishedAt
                                        // selects the timed texts. Within each branch, each group
                                        // of state values picks one string resource. A state in no
                                        // group leaves statusText empty.
                                        HistoryEntry entry = SpotWiFi.app.blacklistStore().lookup("", hotspot.SSID, hotspot.latitude, hotspot.longitude);
                                        if (entry != null) {
                                            iconType = 2;
                                            if (entry.finishedAt.longValue() == Long.MAX_VALUE) {
                                                if (entry.state.intValue() == 0 || entry.state.intValue() == 8 || entry.state.intValue() == 10) {
                                                    statusText = this.spotWiFi.getString(R.string.blocked);
                                                } else if (entry.state.intValue() == 1 || entry.state.intValue() == 2 || entry.state.intValue() == 6) {
                                                    statusText = this.spotWiFi.getString(R.string.blocked_failed);
                                                } else if (entry.state.intValue() == 3) {
                                                    statusText = this.spotWiFi.getString(R.string.blocked_no_internet);
                                                } else if (entry.state.intValue() == 4 || entry.state.intValue() == 7) {
                                                    statusText = this.spotWiFi.getString(R.string.blocked_poor);
                                                } else if (entry.state.intValue() == 5) {
                                                    statusText = this.spotWiFi.getString(R.string.blocked_sign_in);
                                                }
                                            } else if (entry.state.intValue() == 0 || entry.state.intValue() == 8 || entry.state.intValue() == 10) {
                                                statusText = this.spotWiFi.getString(R.string.blocked_timed);
                                            } else if (entry.state.intValue() == 1 || entry.state.intValue() == 2 || entry.state.intValue() == 6) {
                                                statusText = this.spotWiFi.getString(R.string.blocked_timed_failed);
                                            } else if (entry.state.intValue() == 3) {
                                                statusText = this.spotWiFi.getString(R.string.blocked_timed_no_internet);
                                            } else if (entry.state.intValue() == 4 || entry.state.intValue() == 7) {
                                                statusText = this.spotWiFi.getString(R.string.blocked_timed_poor);
                                            } else if (entry.state.intValue() == 5) {
                                                statusText = this.spotWiFi.getString(R.string.blocked_timed_sign_in);
                                            }
                                        }
                                    }
                                } else {
                                    cluster.position = null;
                                    continue;
                                }
                            }
                        }
                        if (iconType.intValue() == 3) {
                            // Built before the descriptor choice on the next lines, so
                            // countDescriptor holds this cluster's label when it is captured into
                            // cluster.icon.
                            this.countIcon = (BitmapDrawable) this.spotWiFi.labeledDrawable(R.drawable.map_cluster, this.spotWiFi.getResources().getColor(R.color.map_cluster), cluster.count.toString(), this.spotWiFi.getResources().getColor(R.color.map_cluster_text));
                            this.countDescriptor = BitmapDescriptorFactory.fromBitmap(this.countIcon.getBitmap());
                        }
                        // iconType maps to icons as follows: 0 base, 1 own, 2 history, 3 count.
                        cluster.icon = iconType.intValue() == 0 ? this.baseDescriptor : iconType.intValue() == 1 ? this.ownDescriptor : iconType.intValue() == 2 ? this.historyDescriptor : this.countDescriptor;
                        // Uses the cluster's first hotspot for the id, name, SSID and address,
                        // together with the cluster count.
                        cluster.markerText = this.spotWiFi.buildMarkerText(hotspot.id, hotspotKind, iconType, hotspot.name, hotspot.SSID, hotspot.address, statusText, cluster.count);
                        // The centre is the mean of the member coordinates. Hotspots at latitudes
                        // 50.000 and 50.004 give a cluster at latitude 50.002.
                        cluster.position = new LatLng(cluster.latitudeSum.doubleValue() / ((double) cluster.count.intValue()), cluster.longitudeSum.doubleValue() / ((double) cluster.count.intValue()));
                    }
                }
            }
        } catch (Throwable throwable) {
            Log.error(throwable);
        }
        TaskTracker.finish(this);
        return null;
    }

    @Override // android.os.AsyncTask
    protected void onPostExecute(Void result) {
        try {
            synchronized (SpotWiFi.mapLock) {
                if (this.hotspotId.longValue() > 0) {
                    // Single-hotspot mode discards every marker on the map, including ones tracked
                    // in visibleMarkers and spareMarkers.
                    this.map.clear();
                    Iterator clusterIterator = this.clusters.iterator();
                    while (clusterIterator.hasNext()) {
                        MapCluster cluster = (MapCluster) clusterIterator.next();
                        // Anchored at the bottom centre, so the pin tip sits on the position.
                        // Clusters whose position is null were dropped as hidden or expired.
                        if (cluster.position != null) this.map.addMarker(new MarkerOptions().icon(cluster.icon).anchor(0.5f, 1.0f).title(cluster.markerText).position(cluster.position));
                    }
                } else {
                    Log.debug(">>> Map update: count = " + Integer.toString(this.clusters.size()) + "(" + Integer.toString(this.spotWiFi.hotspots.size()) + "), zoom = " + this.spotWiFi.mapZoom.toString() + ", location = " + this.spotWiFi.mapLatitude.toString() + "," + this.spotWiFi.mapLongitude.toString() + ", size = " + this.mapWidth.toString() + "," + this.mapHeight.toString());
                    // The old cluster list is emptied and then replaced by this pass's list.
                    this.spotWiFi.mapClusters.clear();
                    this.spotWiFi.mapClusters = this.clusters;
                    // Copies the current markers before the map is cleared, so they can be reused
                    // in order instead of being removed and added again.
                    Marker[] markers = this.spotWiFi.visibleMarkers.values().toArray(new Marker[this.spotWiFi.visibleMarkers.size()]);
                    this.spotWiFi.visibleMarkers.clear();
                    Iterator clusterIterator = this.clusters.iterator();
                    Integer reusedCount = 0;
                    while (clusterIterator.hasNext()) {
                        MapCluster cluster = (MapCluster) clusterIterator.next();
                        // Clusters whose coordinate sums are both zero are skipped, along with
                        // dropped ones, so no marker appears at 0,0.
                        if (!(cluster.position == null || (cluster.latitudeSum.doubleValue() == 0.0d && cluster.longitudeSum.doubleValue() == 0.0d))) {
                            Marker marker = null;
                            // Reuse order: first the markers visible before this pass, then hidden
                            // spares, and only then a newly added marker.
                            if (reusedCount.intValue() < markers.length) {
                                Marker existing = markers[reusedCount.intValue()];
                                existing.setIcon(cluster.icon);
                                // Count icons are centred on the position. Single pins hang from
                                // their bottom tip.
                                existing.setAnchor(0.5f, cluster.count.intValue() > 1 ? 0.5f : 1.0f);
                                existing.setTitle(cluster.markerText);
                                existing.setPosition(cluster.position);
                                marker = existing;
                                reusedCount = Integer.valueOf(reusedCount.intValue() + 1);
                            } else if (this.spotWiFi.spareMarkers.size() > 0) {
                                marker = (Marker) this.spotWiFi.spareMarkers.get(0);
                                this.spotWiFi.spareMarkers.remove(0);
                                marker.setIcon(cluster.icon);
                                marker.setAnchor(0.5f, cluster.count.intValue() > 1 ? 0.5f : 1.0f);
                                marker.setTitle(cluster.markerText);
                                marker.setPosition(cluster.position);
                                // Spares were hidden when they were parked, so they must be shown
                                // again.
                                marker.setVisible(true);
                            } else {
                                marker = this.map.addMarker(new MarkerOptions().icon(cluster.icon).anchor(0.5f, cluster.count.intValue() > 1 ? 0.5f : 1.0f).title(cluster.markerText).position(cluster.position));
                            }
                            // Keyed by the cluster's first hotspot id. A later cluster with the
                            // same id would replace an earlier entry.
                            this.spotWiFi.visibleMarkers.put(cluster.hotspot.id, marker);
                        }
                    }
                    // Markers left over from the previous pass are hidden and parked as spares,
                    // not removed. With 5 old markers and 3 clusters, the last 2 become spares.
                    while (reusedCount.intValue() < markers.length) {
                        this.spotWiFi.spareMarkers.add(markers[reusedCount.intValue()]);
                        markers[reusedCount.intValue()].setVisible(false);
                        reusedCount = Integer.valueOf(reusedCount.intValue() + 1);
                    }
                    // Runs only after visibleMarkers holds this pass's markers. Resetting it to 0
                    // makes the pending selection happen once.
                    if (this.spotWiFi.pendingHotspotId > 0) {
                        this.spotWiFi.selectHotspot(this.spotWiFi.pendingHotspotId);
                        this.spotWiFi.pendingHotspotId = 0L;
                    }
                    // The check runs only when mapLayout is visible and the
                    // zoom is at least checkZoom. Otherwise mapCheckMode is kept for a later
                    // update.
                    if (this.spotWiFi.mapLayout != null && this.spotWiFi.mapLayout.getVisibility() == View.VISIBLE && this.spotWiFi.mapZoom >= this.spotWiFi.checkZoom) {
                        // Mode 2 runs the check at once. Mode 1 is debounced: removing the queued
                        // runnable before reposting means a burst of moves leads to one check,
                        // mapCheckDelay milliseconds after the last update. Both modes reset to 0
                        // so the check is not repeated.
                        if (this.spotWiFi.mapCheckMode.intValue() == 2) {
                            Log.debug(">>> Map check initial");
                            this.spotWiFi.mapCheckMode = 0;
                            this.spotWiFi.checkMap(true);
                        } else if (this.spotWiFi.mapCheckMode.intValue() == 1) {
                            Log.debug(">>> Map check move");
                            this.spotWiFi.mapCheckMode = 0;
                            this.spotWiFi.handler.removeCallbacks(this.spotWiFi.mapCheckRunnable);
                            this.spotWiFi.handler.postDelayed(this.spotWiFi.mapCheckRunnable, this.spotWiFi.mapCheckDelay.longValue());
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            Log.error(throwable);
        }
    }
}
