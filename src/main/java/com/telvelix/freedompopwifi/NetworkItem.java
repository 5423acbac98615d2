package com.telvelix.freedompopwifi;

/**
 * A network of the last scan as a row of the networks list.
 */
class NetworkItem {
    final KnownBssid network;
    final String ssid;

    NetworkItem(KnownBssid network) {
        this.network = network;
        this.ssid = network.ssid;
    }
}
