/*
 * Plain holder for one network's addresses, duration and byte counts, all public with empty or
 * zero defaults, tied to the WifiHelper given to its constructor.
 */
package com.telvelix.freedompopwifi;

//OBJECT FOR STORING NETWORK INFO
//--------------------------------------------------------------------------------------
public class WifiNetworkInfo {

	//SUPPORTING OBJECTS
	final WifiHelper owner;
	
	//PROPERTIES
	public String  ssid = "";
	public String  bssid= "";
	public String  ipAddress = "";
	public String  gateway = "";
	public String  dnsServer = "";
	public String  macAddress = "";
	public Long    duration = 0L;
	public Long    rxBytes = 0L;
	public Long    txBytes = 0L;
	
	//CONSTRUCTOR
	public WifiNetworkInfo(WifiHelper owner) { this.owner = owner; }
	
}
