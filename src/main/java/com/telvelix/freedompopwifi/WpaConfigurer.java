package com.telvelix.freedompopwifi;

import android.net.wifi.WifiConfiguration;

/**
 * Fills the security part of a configuration for a WPA/WPA2 personal network: the password is the
 * pre-shared key, quoted unless it is a 64-digit hex key.
 */
public class WpaConfigurer
{
    final AppContext appContext;

    public WpaConfigurer(AppContext appContext)
    {
        this.appContext = appContext;
    }

    public void configure(WifiConfiguration wc, String bssid, String ssid, String password)
    {
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

        Boolean hex = password.length() == 64 && password.matches("[0-9A-Fa-f]+");
        wc.preSharedKey = hex ? password : "\"" + password + "\"";
    }
}
