package com.telvelix.freedompopwifi;

/**
 * One network configured on the device, as WifiHelper.getSavedNetworks lists it. credentials is
 * "*" when the configuration holds a key, else empty.
 */
public class SavedNetwork
{
    final WifiHelper owner;

    public String bssid = "";
    public String ssid = "";
    public String credentials = "";
    public Boolean enabled = false;
    public Integer networkId = -1;

    public SavedNetwork(WifiHelper owner)
    {
        this.owner = owner;
    }
}
