package com.telvelix.freedompopwifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Decides which scanned networks are the user's own: a network saved on the device is trusted
 * while its signal in the latest scan lies within the given limits (dBm). The scan list leaves
 * trusted networks out, so the app does not offer them.
 */
public class TrustedNetworks
{
    final AppContext appContext;

    public TrustedNetworks(AppContext appContext)
    {
        this.appContext = appContext;
    }

    public Boolean isTrusted(String bssid, String ssid, Double min, Double max)
    {
        if (appContext.getWifiHelper().findSavedNetwork(bssid, ssid) == null)
        {
            return false;
        }

        WifiManager wm = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = wm.getScanResults();

        if (results != null)
        {
            for (ScanResult r : results)
            {
                if (r.BSSID.equalsIgnoreCase(bssid))
                {
                    return r.level >= min && r.level <= max;
                }
            }
        }

        return false;
    }
}
