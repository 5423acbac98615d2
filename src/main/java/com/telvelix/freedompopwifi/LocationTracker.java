package com.telvelix.freedompopwifi;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.Locale;

/**
 * The device's position: the last fix from Android's location providers, and the street address
 * of a position through Android's Geocoder.
 */
public class LocationTracker {
	private final AppContext app;
	private Double latitude = 0.0;
	private Double longitude = 0.0;
	private Long accuracy = 0L;
	private Long fixTime = 0L;
	private Geocoder geocoder = null;

	public LocationTracker(AppContext app) {
		this.app = app;
	}

	/**
	 * Takes the newest last known fix of the chosen providers. A provider that can't be read (no
	 * permission, none on the device) is skipped, and the fix held so far stays.
	 */
	public synchronized void refresh(boolean gps, boolean network) {
		LocationManager lm = (LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return;
		}
		String[] providers = { gps ? LocationManager.GPS_PROVIDER : null, network ? LocationManager.NETWORK_PROVIDER : null };
		for (String provider : providers) {
			try {
				Location fix = provider == null ? null : lm.getLastKnownLocation(provider);
				if (fix != null && fix.getTime() >= fixTime) {
					latitude = fix.getLatitude();
					longitude = fix.getLongitude();
					accuracy = (long) fix.getAccuracy();
					fixTime = fix.getTime();
				}
			} catch (Exception e) {
				Log.error(e, false);
			}
		}
	}

	public synchronized Double getLatitude() {
		return latitude;
	}

	public synchronized Double getLongitude() {
		return longitude;
	}

	/** @return the fix's accuracy in metres */
	public synchronized Long getAccuracy() {
		return accuracy;
	}

	/** @return the street address of the position, its lines joined by "\n", or "" when none is known */
	public String getAddress(Double lat, Double lng) {
		String result = "";
		try {
			synchronized (this) {
				if (geocoder == null)
					geocoder = new Geocoder(AppContext.getContext(), Locale.getDefault());
			}
			List<Address> found = geocoder.getFromLocation(lat, lng, 1);
			if (found != null && found.size() > 0) {
				Address address = found.get(0);
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					result += (i > 0 ? "\n" : "") + address.getAddressLine(i);
				}
			}
		} catch (Exception e) {
			Log.error(e, false);
		}
		return result;
	}

	/**
	 * Looks the name up as a place near the current fix (within about 1 km; anywhere without a
	 * fix) through Android's Geocoder.
	 * @return the first place found, or null
	 */
	public GeoMatch findPreapproved(String name) {
		try {
			Geocoder geocoder = new Geocoder(AppContext.getContext(), Locale.getDefault());
			Double lat = getLatitude(), lng = getLongitude();
			List<Address> found = (lat != 0.0 || lng != 0.0)
					? geocoder.getFromLocationName(name, 1, lat - 0.01, lng - 0.01, lat + 0.01, lng + 0.01)
					: geocoder.getFromLocationName(name, 1);
			if (found != null && found.size() > 0 && found.get(0).hasLatitude()) {
				Address place = found.get(0);
				GeoMatch match = new GeoMatch();
				match.name = place.getFeatureName() != null ? place.getFeatureName() : name;
				match.address = place.getMaxAddressLineIndex() >= 0 ? place.getAddressLine(0) : "";
				match.latitude = place.getLatitude();
				match.longitude = place.getLongitude();
				return match;
			}
		} catch (Exception e) {
			Log.error(e, false);
		}
		return null;
	}
}
