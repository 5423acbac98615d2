package com.telvelix.freedompopwifi;

import android.net.wifi.WifiConfiguration;

/**
 * Fills the security part of a configuration for an open network: no key management.
 */
public class OpenNetworkConfigurer
{
    final AppContext appContext;

    public OpenNetworkConfigurer(AppContext appContext)
    {
        this.appContext = appContext;
    }

    public void configure(WifiConfiguration wc, String bssid, String ssid, String password)
    {
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    }
}
