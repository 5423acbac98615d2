package com.telvelix.freedompopwifi;

import java.util.ArrayList;

/**
 * Holds one preapproveds row with its BSSIDs. latitude and longitude are plain degrees here; the
 * scaling happens only in storage. An expiration of Long.MAX_VALUE never expires.
 */
public class AddressRecord
{
	final PreapprovedDao table;

	public Long id;
	public Integer editable;
	public String name;
	public String address;
	public String geocode;
	public Boolean fixed;
	public String ssid;
	public String presharedKey;
	public String captive;
	public Double latitude;
	public Double longitude;
	public Long accuracy;
	public Long range;
	public Integer display;
	public Long visitedId;
	public Long maxSeconds;
	public Long maxBytes;
	public Long buyPolicy;
	public Float buyPrice;
	public String buyTag;
	public Long sellPolicy;
	public Float sellPrice;
	public String sellTag;
	public Long expiration;
	public Long time;
	public Long updated;
	public Long objectId;
	public ArrayList<String> bssids;
	/** How the last findMatch found this record (PreapprovedDao.MATCH_*). */
	public Integer matchType;

	public AddressRecord(PreapprovedDao table)
	{
		this.table = table;

		id = 0L;
		editable = PreapprovedDao.EDITABLE_DEFAULT;
		name = "";
		address = "";
		geocode = "";
		fixed = false;
		ssid = "";
		presharedKey = "";
		captive = "";
		latitude = 0.;
		longitude = 0.;
		accuracy = 0L;
		range = 0L;
		display = PreapprovedDao.BUY_NONE;
		visitedId = 0L;
		maxSeconds = 0L;
		maxBytes = 0L;
		buyPolicy = 0L;
		buyPrice = 0f;
		buyTag = "";
		sellPolicy = 0L;
		sellPrice = 0f;
		sellTag = "";
		expiration = Long.MAX_VALUE;
		time = 0L;
		updated = 0L;
		objectId = 0L;
		bssids = new ArrayList<String>();
		matchType = PreapprovedDao.MATCH_NONE;
	}
}
