package com.telvelix.freedompopwifi;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

/**
 * One marker of the map: the first hotspot of a group of nearby ones, the sums of their positions
 * and their count (a new cluster holds its first hotspot, so count starts at 1), and the marker's
 * position (their mean; null when the cluster is dropped), icon and text.
 */
class MapCluster {
	final SpotWiFi spotWiFi;
	BxLibrary.Hotspot hotspot = null;
	Double latitudeSum = 0.0;
	Double longitudeSum = 0.0;
	Integer count = 1;
	LatLng position = null;
	BitmapDescriptor icon = null;
	String markerText = "";

	MapCluster(SpotWiFi spotWiFi) {
		this.spotWiFi = spotWiFi;
	}
}
