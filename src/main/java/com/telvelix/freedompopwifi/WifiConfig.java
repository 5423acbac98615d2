/*
 * Holds one Wi-Fi configuration as public, mutable fields that callers read and write directly.
 * Each field starts non-null, with strings empty, numbers zero and securityType "Open", and the
 * object keeps the WifiHelper passed to its constructor.
 */
package com.telvelix.freedompopwifi;

//OBJECT FOR STORING WIFI CONFIGURATION SET
//--------------------------------------------------------------------------------------
public class WifiConfig {

	public String  ssid = "";
	public String  bssid= "";

	/**
	 * Set once in the constructor; nothing in this class reads it.
	 */
	final WifiHelper owner;
	public Long    channel = 0L;
	public Long    maxClients = 0L;
	public Long    bandwidthLimit = 0L;
	public Double  latitude = 0.0;
	public Double  longitude = 0.0;
	public Long    expiryTime = 0L;
	
	public String  password = "";
	
	public Integer signalStrength = 0;
	public Integer linkSpeed = 0;
	/**
	 * The only default here that is neither empty nor zero.
	 */
	public String  securityType = "Open";
	
	public Integer retryCount = 0;
	public Integer timeoutSeconds = 0;
	
	public Integer portNumber = 0;
	
	public Integer mtu = 0;
	public String  region = "";
	public Integer hopLimit = 0;
	
	public Integer dataUsed = 0;
	public Integer dataLimit = 0;
	
	public Long    lastSeen = 0L;
	
	public Integer width = 0; 
	public Integer height = 0;
	
	public Integer priority = 0;
	public String  label = "";
	public Long    startTime = 0L;
	
	public Float   batteryLevel = 0F;
	
	public String  logoUrl = "";
	
	public Long    createdTime = 0L;
	
	public Float   rating = 0F;
	public String  note = "";
	
	public Long    updatedTime = 0L;
	public String  token = "";

	//CONSTRUCTOR
	public WifiConfig(WifiHelper owner) { this.owner = owner; }

}
