package com.telvelix.freedompopwifi;

import android.net.wifi.WifiConfiguration;

/**
 * Fills the security part of a configuration for a WEP network: the password is key 0, quoted
 * unless it is a hex key of 10, 26 or 58 digits.
 */
public class WepConfigurer
{
    final AppContext appContext;

    public WepConfigurer(AppContext appContext)
    {
        this.appContext = appContext;
    }

    public void configure(WifiConfiguration wc, String bssid, String ssid, String password)
    {
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

        int n = password.length();
        Boolean hex = (n == 10 || n == 26 || n == 58) && password.matches("[0-9A-Fa-f]+");
        wc.wepKeys[0] = hex ? password : "\"" + password + "\"";
        wc.wepTxKeyIndex = 0;
    }
}
