/*
 * Works the list panel as a user does it. setUp drops any singleton left by an earlier class,
 * accepts the app through StartTest, and seeds three scan results, two open and one WPA2, marking
 * them fresh. Helpers open the Lists tab, tap or list rows by their title, find a configured
 * network by SSID and store default-editable preapproved hotspots. Tests cover joining from the
 * network list through a confirm dialog, a hotspot's detail page and row options, and the filter.
 * They also cover the list menu's actions including a scanned QR code, and sorting from the drawer
 * with a swipe back to the hotspots.
 */
package com.telvelix.freedompopwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowScanResult.newInstance;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The list panel as a user works it: networks, hotspots, filter, list menu, drawer. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	WifiManager manager;
	AppContext app;

	@Before
	public void setUp() throws Exception {
		// a test class run before may have left its singleton, on another context
		if (AppContext.getInstance() != null)
			tearDown();
		app = StartTest.accepted();
		manager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(manager).setScanResults(Arrays.asList(
				newInstance("Cafe", "00:11:22:33:44:01", "[ESS]", -50, 2437),
				newInstance("Shop", "00:11:22:33:44:02", "[ESS]", -55, 2462),
				newInstance("Lobby", "00:11:22:33:44:03", "[WPA2-PSK-CCMP][ESS]", -60, 2412)));
		// as BxReceiver does when new scan results arrive
		WifiHelper.setCacheTimestamp(Clock.now());
	}

	@After
	public void tearDown() throws Exception {
		new StartTest().tearDown();
	}

	static SpotWiFi openLists() {
		SpotWiFi a = StartTest.launch(0);
		a.findViewById(R.id.tab_list).performClick();
		return a;
	}

	/** Taps the row whose title is title. */
	static void tap(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.row_title)).getText().toString().equals(title)) {
				// Each row is inflated fresh just to read its title; tapping the first match
				// returns, and no match fails the test.
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError(title + " not listed");
	}

	static String titles(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.row_title)).getText()).append(' ');
		return s.toString().trim();
	}

	WifiConfiguration configured(String ssid) {
		for (WifiConfiguration wc : manager.getConfiguredNetworks())
			if (("\"" + ssid + "\"").equals(wc.SSID)) return wc;
		return null;
	}

	@Test
	public void tappingNetworkResumesSuspendedServiceConnectsOrSaysAlreadyConnected() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Lobby");
		shadowOf(info).setBSSID("00:11:22:33:44:03");
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(manager).setConnectionInfo(info);
		// Work is suspended for 600,000 ms so the test can check that tapping a network resumes
		// it.
		BxService.suspendWork(600000L);
		SpotWiFi a = openLists();
		ListView networks = a.findViewById(R.id.network_list);

		tap(networks, "Cafe");
		// Tapping the open network Cafe only shows a confirm dialog; nothing is configured until
		// OK.
		assertNull(configured("Cafe"));
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(2131099719), ((TextView) confirm.findViewById(R.id.confirm_title)).getText().toString());
		confirm.findViewById(R.id.confirm_ok).performClick();
		// Polls for up to 100 rounds of 50 ms since the configuration is only added after the
		// click returns.
		for (int i = 0; i < 100 && configured("Cafe") == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(confirm.isShowing());
		assertFalse(BxService.isWorkSuspended());
		assertTrue(shadowOf(manager).isNetworkEnabled(configured("Cafe").networkId));

		// the platform has joined Cafe
		a.findViewById(R.id.tab_list).performClick();
		tap(networks, "Cafe");
		assertEquals(a.getString(2131099795), ShadowToast.getTextOfLatestToast());
		// Tapping the joined network only shows a toast and adds no second configuration.
		assertEquals(1, manager.getConfiguredNetworks().size());
		tap(networks, "Shop");
		assertTrue(shadowOf(manager).isNetworkEnabled(configured("Shop").networkId));
		// The latest dialog is still the earlier one, so Shop is enabled without a new confirm
		// dialog.
		assertEquals(confirm, ShadowDialog.getLatestDialog());
	}

	static void hotspot(AppContext app, String name, String ssid, String address) {
		hotspot(app, name, ssid, address, "", 0.0);
	}

	static void hotspot(AppContext app, String name, String ssid, String address, String key, Double latitude) {
		app.getAddressTable().addPreapproved(PreapprovedDao.EDITABLE_DEFAULT, name, address, "", false, "", ssid, key, "", latitude, 0.0, 0L, 0L,
				PreapprovedDao.BUY_NONE, 0L, 0L, 0L, 0L, 0f, "", 0L, 0f, "", 0L, 0L, 0L, false);
	}

	@Test
	public void hotspotOpensDetailConnectsWithItsKeyAndForgetsFromRowOptions() {
		hotspot(app, "Lobby Bar", "Lobby", "4 Hall Street", "secret12", 0.0);
		SpotWiFi a = openLists();
		a.findViewById(R.id.list_hotspots).performClick();
		ListView hotspots = a.findViewById(R.id.hotspot_list);

		tap(hotspots, "Lobby Bar");
		assertEquals(View.VISIBLE, a.findViewById(R.id.detail_layout).getVisibility());
		assertEquals("4 Hall Street", ((TextView) a.findViewById(R.id.detail_address)).getText().toString());
		a.findViewById(R.id.detail_connect).performClick();
		// The hotspot's stored key is used as the quoted passphrase.
		assertEquals("\"secret12\"", configured("Lobby").preSharedKey);
		assertEquals(View.VISIBLE, a.findViewById(R.id.progress).getVisibility());
		// Six seconds of main-looper time pass, and the progress indicator must be hidden by then.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());

		a.findViewById(R.id.detail_back).performClick();
		hotspots.getAdapter().getView(0, null, hotspots).findViewById(R.id.row_action).performClick();
		a.popup.getContentView().findViewById(R.id.popup_options).performClick();
		// Opening the options closes the row popup and clears the field; entry 1 of the options
		// menu then forgets the network, removing its configuration.
		assertNull(a.popup);
		((ListView) a.menu.getContentView()).performItemClick(null, 1, 1);
		assertNull(configured("Lobby"));
	}

	@Test
	public void filterLeavesMatchingHotspotsAndEmptyFilterShowsAll() {
		hotspot(app, "Main Street Cafe", "CafeNet", "1 Main Street");
		hotspot(app, "Library", "CityFree", "2 Park Road");
		hotspot(app, "", "Station", "Main Station");
		SpotWiFi a = openLists();
		ListView hotspots = a.findViewById(R.id.hotspot_list);

		a.findViewById(R.id.list_filter).performClick();
		((EditText) a.findViewById(R.id.search_box)).setText("MAIN");
		a.findViewById(R.id.search_ok).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.search_layout).getVisibility());
		assertEquals(View.VISIBLE, hotspots.getVisibility());
		// Matching ignores case and covers the address as well: "MAIN" keeps "Main Street Cafe"
		// and the unnamed hotspot at "Main Station", titled by its SSID "Station", but not the one
		// on "2 Park Road".
		assertEquals("Main Street Cafe Station", titles(hotspots));

		a.findViewById(R.id.list_filter).performClick();
		((EditText) a.findViewById(R.id.search_box)).setText("");
		a.findViewById(R.id.search_ok).performClick();
		// An empty filter shows all three hotspots again.
		assertEquals(3, hotspots.getAdapter().getCount());
	}

	@Test
	public void listMenuForgetsUnblocksClearsHistoryAndJoinsScannedQrCode() {
		// Blacklists Cafe with an expiry of Long.MAX_VALUE.
		app.blacklistStore().add("", "Cafe", 0.0, 0.0, Long.MAX_VALUE, false, 5);
		for (String ssid : new String[] { "Home", "Work" }) {
			WifiConfiguration wc = new WifiConfiguration();
			wc.SSID = "\"" + ssid + "\"";
			manager.addNetwork(wc);
		}
		SpotWiFi a = openLists();

		a.findViewById(R.id.list_menu).performClick();
		ListView menu = (ListView) a.menu.getContentView();
		assertEquals(a.getString(2131099884), menu.getAdapter().getItem(2).toString());
		// Entry 2 is checked by its label, then forgets every configured network and closes the
		// menu.
		menu.performItemClick(null, 2, 2);
		assertFalse(a.menu.isShowing());
		assertTrue(manager.getConfiguredNetworks().isEmpty());
		a.findViewById(R.id.list_menu).performClick();
		((ListView) a.menu.getContentView()).performItemClick(null, 1, 1);
		assertFalse(app.blacklistStore().contains("", "Cafe", 0.0, 0.0));
		// Entry 1 unblocks Cafe but keeps its record, so lookup still finds it; entry 3 then
		// clears that record.
		assertNotNull(app.blacklistStore().lookup("", "Cafe", 0.0, 0.0));
		a.findViewById(R.id.list_menu).performClick();
		((ListView) a.menu.getContentView()).performItemClick(null, 3, 3);
		assertNull(app.blacklistStore().lookup("", "Cafe", 0.0, 0.0));

		a.findViewById(R.id.list_menu).performClick();
		((ListView) a.menu.getContentView()).performItemClick(null, 0, 0);
		Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// Inside the QR text a backslash escapes the semicolon, so the SSID read is "Guest;5", and
		// the password keeps its space.
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "WIFI:T:WPA;S:Guest\\;5;P:pass word;;"));
		assertNotNull(configured("Guest;5"));
		assertEquals("\"pass word\"", configured("Guest;5").preSharedKey);
	}

	@Test
	public void hotspotsNearestFirstOrByNameFromDrawerAndSwipeTurnsToThem() {
		hotspot(app, "Alpha", "A", "", "", 10.0);
		hotspot(app, "Zed", "Z", "", "", 40.0);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		SpotWiFi a = openLists();
		// By distance from the fix at latitude 39.9, Zed at 40.0 comes before Alpha at 10.0.
		assertEquals("Zed Alpha", titles((ListView) a.findViewById(R.id.hotspot_list)));
		a.findViewById(R.id.drawer_button).performClick();
		ListView drawer = a.findViewById(R.id.drawer_list);
		// Drawer entry 4 closes the drawer, opens the list and sorts the hotspots by name.
		drawer.performItemClick(null, 4, 4);
		assertEquals(View.GONE, drawer.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.list_layout).getVisibility());
		ListView hotspots = a.findViewById(R.id.hotspot_list);
		assertEquals("Alpha Zed", titles(hotspots));
		assertEquals(View.VISIBLE, hotspots.getVisibility());

		a.findViewById(R.id.list_networks).performClick();
		View panel = (View) hotspots.getParent();
		shadowOf(Looper.getMainLooper()).idle();

		long t = SystemClock.uptimeMillis();
		// Four events 20 ms apart: down at x 300, moves to 220 and 140, up at 60, a leftward swipe
		// of 240 px across the panel that turns from networks back to hotspots.
		for (int i = 0; i < 4; i++)
			panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 300 - 80 * i, 200, 0));
		assertEquals(View.VISIBLE, hotspots.getVisibility());
	}
}
