/*
 * Robolectric tests of the Wi-Fi helper that drive shadowed WifiManager and ConnectivityManager
 * instances. setUp builds the app context, clears every saved network and stamps the scan cache,
 * so each test starts from no saved networks and a fresh cache. The tests cover scan list
 * filtering, joining and forgetting networks, binding process traffic to Wi-Fi through a network
 * callback, and event dispatch that depends on whether the app context is live.
 */
package com.telvelix.freedompopwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowScanResult.newInstance;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiHelperTest {
	private WifiHelper wifi;
	private WifiManager manager;

	@Before
	public void setUp() {
		wifi = AppContext.initialize(RuntimeEnvironment.getApplication()).getWifiHelper();
		manager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
		// Removes leftover saved networks so that trust filtering and configured() see only what
		// each test adds.
		for (WifiConfiguration wc : manager.getConfiguredNetworks()) manager.removeNetwork(wc.networkId);
		// as BxReceiver does when new scan results arrive
		WifiHelper.setCacheTimestamp(Clock.now());
	}

	/**
	 * WifiConfiguration.SSID holds the name wrapped in double quotes, so the lookup compares
	 * against the quoted form; it returns null when nothing matches.
	 */
	private WifiConfiguration configured(String ssid) {
		for (WifiConfiguration wc : manager.getConfiguredNetworks())
			if (("\"" + ssid + "\"").equals(wc.SSID)) return wc;
		return null;
	}

	@Test
	public void scanListHasSecurityAndChannelWithoutTrustedOrWeakNetworks() {
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"Home\"";
		manager.addNetwork(home);
		shadowOf(manager).setScanResults(Arrays.asList(
				newInstance("Shop", "00:11:22:33:44:02", "[WPA2-PSK-CCMP][ESS]", -60, 5180),
				newInstance("Far", "00:11:22:33:44:04", "[WEP][ESS]", -90, 2412),
				newInstance("Home", "00:11:22:33:44:03", "[WPA2-PSK-CCMP][ESS]", -40, 2437),
				newInstance("Cafe", "00:11:22:33:44:01", "[ESS]", -50, 2484)));

		// Scan input is Shop -60, Far -90, Home -40 and Cafe -50. Far falls below the -80 level,
		// and Home is dropped because it is saved, which leaves Cafe and Shop.
		ArrayList list = wifi.getScanEntries(true, -80);
		assertEquals(2, list.size());
		// The expected order is Cafe (-50) before Shop (-60), even though Shop came first in the
		// scan input.
		KnownBssid cafe = (KnownBssid) list.get(0);
		assertEquals("Cafe", cafe.ssid);
		// The capability string "[ESS]" carries no cipher, so the entry is expected to read
		// "Open"; "[WPA2-PSK-CCMP]" is expected to read "WPA".
		assertEquals("Open", cafe.security);
		// A frequency of 2484 MHz is expected to map to channel 14, and 5180 MHz to channel 36.
		assertEquals(14, (int) cafe.channel);
		KnownBssid shop = (KnownBssid) list.get(1);
		assertEquals("WPA", shop.security);
		assertEquals(36, (int) shop.channel);
		// without the trust check the saved network is listed, and no level hides the weak one
		assertEquals(4, wifi.getScanEntries(false).size());
	}

	@Test
	public void joinsWpaWithKeyAndOpenWithoutAndForgets() {
		shadowOf(manager).setScanResults(Arrays.asList(
				newInstance("Lounge", "00:11:22:33:44:11", "[WPA2-PSK-CCMP][ESS]", -55, 2437),
				newInstance("Lobby", "00:11:22:33:44:12", "[ESS]", -55, 2462)));

		assertTrue(wifi.associateNetwork("00:11:22:33:44:11", "Lounge", "secret123"));
		WifiConfiguration wpa = configured("Lounge");
		// The key is expected to be stored in quotes, in the same way as the SSID.
		assertEquals("\"secret123\"", wpa.preSharedKey);
		assertTrue(wpa.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		assertTrue(shadowOf(manager).isNetworkEnabled(wpa.networkId));

		// An empty key is expected to produce an open configuration, with no pre-shared key and
		// KeyMgmt.NONE.
		assertTrue(wifi.associateNetwork("00:11:22:33:44:12", "Lobby", ""));
		WifiConfiguration open = configured("Lobby");
		assertNull(open.preSharedKey);
		assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

		// a saved SSID that is a lone quote does not break the saved list
		WifiConfiguration odd = new WifiConfiguration();
		odd.SSID = "\"";
		manager.addNetwork(odd);
		assertNotNull(wifi.findSavedNetwork("", "Lounge"));
		assertTrue(wifi.forgetNetwork("", "Lounge"));
		assertNull(configured("Lounge"));
		assertNull(wifi.findSavedNetwork("", "Lounge"));
		// Once the network is gone, a second forget finds nothing and returns false.
		assertFalse(wifi.forgetNetwork("", "Lounge"));
	}

	@Test
	public void keepsTrafficOnWifiOnceAvailableAndBindsAgainAfterUnbind() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Lounge");
		shadowOf(info).setBSSID("00:11:22:33:44:11");
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(manager).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		Network network = ShadowNetwork.newInstance(7);
		ConnectivityManager.NetworkCallback last = null;

		// The second round checks that, after an unbind, bindToWifi registers again and binding
		// still works.
		for (int round = 0; round < 2; round++) {
			wifi.bindToWifi();
			// Binding waits for the callback, so the process is not yet bound at this point.
			assertFalse(wifi.isBoundToCurrentNetwork());
			// a fresh callback each time: the platform calls onAvailable once per registration
			assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
			// The old value of last is read before the assignment, so this compares the previous
			// round's callback with the new one. In round 0 that previous value is null.
			assertNotSame(last, last = shadowOf(cm).getNetworkCallbacks().iterator().next());
			last.onAvailable(network);
			assertTrue(wifi.isBoundToCurrentNetwork());
			assertEquals(network, cm.getBoundNetworkForProcess());
			wifi.unbindFromWifi();
			assertFalse(wifi.isBoundToCurrentNetwork());
			assertNull(cm.getBoundNetworkForProcess());
		}
	}

	@Test
	public void dispatchesReachListenersOnlyWhileTheAppIsLive() {
		final List<String> events = new CopyOnWriteArrayList<String>();
		WifiEventDispatcher.addListener(new WifiEventAdapter() {
			@Override
			public void onRssiChanged(Integer rssi) {
				events.add("rssi " + rssi);
			}
		});
		WifiEventDispatcher.dispatchRssiChanged(-50);
		// Events dispatched while the context is released are expected to be dropped; that is the
		// -60 case.
		AppContext.getInstance().release();
		WifiEventDispatcher.dispatchRssiChanged(-60);
		AppContext.initialize(RuntimeEnvironment.getApplication());
		WifiEventDispatcher.dispatchRssiChanged(-70);
		// The listener was added before the release and still receives -70 after re-initialising,
		// so its registration survives a release.
		assertEquals(Arrays.asList("rssi -50", "rssi -70"), events);
	}
}
