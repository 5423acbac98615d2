/*
 * Network callback that, when its network becomes available, binds the whole process to it. It
 * records in the WifiHelper the SSID it bound, whether link properties are known, and whether the
 * network is validated. On loss it clears both flags and asks the helper to unbind. bind is the
 * one step a subclass replaces.
 */
package com.telvelix.freedompopwifi;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Binds the process to the Wi-Fi network once it is available (API 21-22) and keeps the helper's
 * boundNetwork, link and validation state current.
 */
public class WifiNetworkCallback21 extends ConnectivityManager.NetworkCallback
{
    final WifiHelper helper;
    final ConnectivityManager cm;

    public WifiNetworkCallback21(WifiHelper helper, ConnectivityManager cm)
    {
        this.helper = helper;
        this.cm = cm;
    }

    void bind(Network network)
    {
        ConnectivityManager.setProcessDefaultNetwork(network);
    }

    @Override
    public void onAvailable(Network network)
    {
        try
        {
            bind(network);
            // boundNetwork keeps the SSID read at binding time, not the Network object.
            helper.boundNetwork = helper.getSsid();
            Log.info("Bound to wifi: " + helper.boundNetwork);
        }
        catch (Exception ex)
        {
            Log.error(ex);
        }
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties)
    {
        helper.linkProperties = linkProperties != null;
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities)
    {
        helper.validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    @Override
    public void onLost(Network network)
    {
        helper.linkProperties = false;
        helper.validated = false;
        // Unbinding comes after the flags are cleared.
        helper.unbindFromWifi();
    }
}
