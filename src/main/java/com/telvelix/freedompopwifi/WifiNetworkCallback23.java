package com.telvelix.freedompopwifi;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * WifiNetworkCallback21 for API 23 and above, which bind through bindProcessToNetwork.
 */
public class WifiNetworkCallback23 extends WifiNetworkCallback21
{
    public WifiNetworkCallback23(WifiHelper helper, ConnectivityManager cm)
    {
        super(helper, cm);
    }

    @Override
    void bind(Network network)
    {
        cm.bindProcessToNetwork(network);
    }
}
