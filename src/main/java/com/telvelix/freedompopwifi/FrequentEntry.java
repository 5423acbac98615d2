/*
 * Holds one frequents row: network identity, a position in degrees with its accuracy, signal,
 * channel, a state value and parsed counts.
 */
package com.telvelix.freedompopwifi;

public class FrequentEntry 
{
	final FrequentsTable table;
	
	public Long id;
	public String bssid;
	public String ssid;
	public Double latitude;
	public Double longitude;
	public Long accuracy;
	public String security;
	public Integer rssi;
	public Integer channel;
	/**
	 * addFrequents sets state to -1 on entries it matched to an existing row, so its insert pass
	 * skips them.
	 */
	public Integer state;
	public FrequentCounts counts;
	public Long time;
	
	public FrequentEntry(FrequentsTable table) 
	{
		this.table = table;
		
		id = 0L;
		bssid = "";
		ssid = "";
		latitude = 0.;
		longitude = 0.;
		accuracy = 0L;
		security = "";
		rssi = 0;
		channel = 0;
		state = 0;
		counts = new FrequentCounts(table);
		time = 0L;		
	}
}
