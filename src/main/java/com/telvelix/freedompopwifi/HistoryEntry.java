package com.telvelix.freedompopwifi;

/**
 * One entry of the connection history: a network (BSSID, or "" for every BSSID of the SSID) at a
 * position (0,0 for anywhere), the state it ended in and when the entry runs out (Long.MAX_VALUE:
 * never).
 */
public class HistoryEntry {
	public Long id = 0L;
	public String bssid = "";
	public String ssid = "";
	public Double latitude = 0.0;
	public Double longitude = 0.0;
	public Long finishedAt = Long.MAX_VALUE;
	public Integer state = 0;
	public Long time = 0L;
}
