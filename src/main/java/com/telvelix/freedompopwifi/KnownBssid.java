package com.telvelix.freedompopwifi;

/**
 * One scanned BSS as WifiHelper.getScanEntries lists it. level is the signal in dBm.
 */
public class KnownBssid
{
    final WifiHelper owner;

    public String bssid = "";
    public String ssid = "";
    public Integer level = 0;
    public String security = "";
    public String capabilities = "";
    public Integer channel = 0;
    public Integer channelWidth = 0;
    public Boolean trusted = false;
    public Boolean passpoint = false;
    public String operatorName = "";
    public String venueName = "";

    public KnownBssid(WifiHelper owner)
    {
        this.owner = owner;
    }
}
