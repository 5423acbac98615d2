package com.telvelix.freedompopwifi;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Asks for a new address lease on the Wi-Fi network (AppContext.getDhcpClient()).
 */
public class DhcpClient {

	/** Re-associates with the current access point, which runs DHCP again. */
	@SuppressWarnings("deprecation")
	public void renew() {
		WifiManager wifi = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi != null)
			wifi.reassociate();
	}
}
