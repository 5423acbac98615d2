package com.telvelix.freedompopwifi;

/**
 * A trader (a hotspot provider) as the server sends it: names, colour or icon, terms and notice
 * text, its own wireless network, and the signal limits for connecting and for the disconnect
 * alert.
 */
public class TraderInfo {
    public Long originId = 0L;
    public Long zuluTicks = 0L;
    public String name = "";
    public String tag = "";
    public String icon = "";
    public int color = 0xFF808080;
    public String terms = "";
    public String notice = "";
    public String capabilities = "";
    public boolean wirelessCommon = false;
    public String wirelessBssid = "";
    public String wirelessSsid = "";
    public String wirelessKey = "";
    public String wirelessSecurity = "";
    public int connectDbm = 0;
    public int disconnectDbm = 0;
    public int disconnectLink = 0;
    public Long disconnectThreshold = 0L;
    public boolean disconnectNoise = true;
}
