package com.telvelix.freedompopwifi;

import android.location.Address;
import android.location.Geocoder;

import java.util.List;

/**
 * The address of a position through Android's Geocoder, for PreapprovedDao. Stands only until
 * AppContext.getLocation() is in the build; PreapprovedDao then asks that for the address.
 */
public class GeocodeLookup
{
	/** @return the first address line at the position, or "" when none is found */
	public String getGeocode(Double latitude, Double longitude)
	{
		try
		{
			List<Address> found = new Geocoder(AppContext.getContext()).getFromLocation(latitude, longitude, 1);
			if (found != null && found.size() > 0 && found.get(0).getMaxAddressLineIndex() >= 0)
				return found.get(0).getAddressLine(0);
		}
		catch (Exception e)
		{
			Log.error(e, false);
		}
		return "";
	}
}
