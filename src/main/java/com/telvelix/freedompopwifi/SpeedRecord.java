package com.telvelix.freedompopwifi;

/**
 * One speed datapoint: when and where (network, position) a bitrate was measured, and on which
 * device and app version.
 */
public class SpeedRecord {
	public Long ticks = 0L;
	public String ssid = "";
	public String bssid = "";
	public String deviceId = "";
	public String osVersion = "";
	public String appVersion = "";
	/** Bits a second. */
	public Long bitrate = 0L;
	public Double latitude = 0.0;
	public Double longitude = 0.0;
	public Long accuracy = 0L;
}
