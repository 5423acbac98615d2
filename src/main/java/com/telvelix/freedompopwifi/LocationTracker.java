package com.telvelix.freedompopwifi;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
	/** How long isWaiting holds after the first ask for a fresh fix. */
	static final long FIX_WAIT = 30000L;
	private long usedFixTime = 0L;
	private long waitTicks = 0L;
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
					if (fix.getTime() > fixTime)
						WifiEventDispatcher.dispatchLocationChanged(fix.getLatitude(), fix.getLongitude());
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

	/**
	 * Takes the newest fix first. @return true when a fix not yet used (clearFix) is held, with an
	 * accuracy within maxAccuracy metres; until then the tracker counts as waiting for one
	 */
	public synchronized boolean hasFreshFix(long maxAccuracy) {
		refresh(true, true);
		if (fixTime > usedFixTime && accuracy <= maxAccuracy) {
			return true;
		}
		if (waitTicks == 0L) {
			waitTicks = Clock.now();
		}
		return false;
	}

	/** @return true when the fix held is at most maxAge ms old */
	public synchronized boolean hasFixWithin(long maxAge) {
		return fixTime > 0L && fixTime >= Clock.now() - maxAge;
	}

	/** @return true while a fresh fix is asked for, for up to FIX_WAIT ms, with a provider on */
	public synchronized boolean isWaiting() {
		if (waitTicks == 0L || waitTicks < Clock.now() - FIX_WAIT) {
			return false;
		}
		LocationManager lm = (LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
		return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	/** Marks the fix held as used: hasFreshFix waits for a newer one. */
	public synchronized void clearFix() {
		usedFixTime = fixTime;
		waitTicks = 0L;
	}

	/** @return the metres from the fix held to the position */
	public synchronized long distanceFrom(Double lat, Double lng) {
		return Math.round(GeoDistance.distance(latitude, longitude, lat, lng));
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
	public GeoMatch findPlace(String name) {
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

	/**
	 * Looks places up by name through Android's Geocoder (up to 10).
	 * @param nearestFirst true to order them by distance from latitude,longitude (from the current
	 *            fix when that is 0,0; as found when no fix is known either)
	 * @return the places found, none when the geocoder finds nothing or fails
	 */
	public ArrayList<GeoMatch> search(String name, Boolean nearestFirst, Double latitude, Double longitude) {
		ArrayList<GeoMatch> results = new ArrayList<GeoMatch>();
		try {
			synchronized (this) {
				if (geocoder == null)
					geocoder = new Geocoder(AppContext.getContext(), Locale.getDefault());
			}
			List<Address> found = geocoder.getFromLocationName(name, 10);
			for (Address place : found != null ? found : new ArrayList<Address>()) {
				if (place.hasLatitude() && place.hasLongitude()) {
					GeoMatch match = new GeoMatch();
					match.name = place.getFeatureName() != null ? place.getFeatureName() : name;
					match.address = place.getMaxAddressLineIndex() >= 0 ? place.getAddressLine(0) : "";
					match.latitude = place.getLatitude();
					match.longitude = place.getLongitude();
					results.add(match);
				}
			}
		} catch (Exception e) {
			Log.error(e, false);
		}
		final Double lat = (latitude != 0.0 || longitude != 0.0) ? latitude : getLatitude();
		final Double lng = (latitude != 0.0 || longitude != 0.0) ? longitude : getLongitude();
		if (nearestFirst && (lat != 0.0 || lng != 0.0)) {
			Collections.sort(results, new Comparator<GeoMatch>() {
				public int compare(GeoMatch a, GeoMatch b) {
					return Double.compare(GeoDistance.distance(lat, lng, a.latitude, a.longitude), GeoDistance.distance(lat, lng, b.latitude, b.longitude));
				}
			});
		}
		return results;
	}
}
