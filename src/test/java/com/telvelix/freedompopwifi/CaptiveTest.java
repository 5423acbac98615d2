/*
 * Runs the app's captive-portal check against a local stub server under Robolectric. setUp copies
 * the stub's default data to a temp file and starts the server on it, points the app's server URL
 * and ping host at the server, and shrinks the controller's waits to tens of milliseconds. It also
 * records dispatched Wi-Fi events as strings and fakes a joined network, bound for traffic, with
 * the screen off and the service running. Each test rewrites the stub's JSON through connect and
 * sends the network-state broadcast. It then polls with waitFor until the reaction shows in the
 * event list, the blacklist store, the server's request count or the UI.
 */
package com.telvelix.freedompopwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import stubserver.StubServer;

/** The captive check as it runs when the app sees a Wi-Fi connection, against the stub server playing the network. */
@RunWith(RobolectricTestRunner.class)
public class CaptiveTest {
	/**
	 * The network the faked connection reports, and the pair most blacklist lookups below ask
	 * about.
	 */
	private static final String BSSID = "02:aa:bb:cc:dd:01", SSID = "Lobby";
	private Application context;
	private File data;
	private StubServer server;
	private AppContext app;
	private WifiController captive;
	private WifiInfo info;
	private ServiceController<BxService> service;
	/**
	 * Written from whatever thread dispatches the Wi-Fi events while waitFor reads it on the test
	 * thread, hence a copy-on-write list.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		data = File.createTempFile("stub-data", ".json");
		// createTempFile has already made an empty file, so without REPLACE_EXISTING the copy
		// would fail with FileAlreadyExistsException; copying also keeps connect's edits off the
		// shared default data.
		Files.copy(new File(StubServer.DEFAULT_DATA).toPath(), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		server = StubServer.start(0, data.getPath());
		context = RuntimeEnvironment.getApplication();
		// a singleton left by another test class holds that test's Wi-Fi state
		if (AppContext.getInstance() != null)
			AppContext.getInstance().release();
		app = AppContext.getInstance(context);
		// The URL is read back from the started server rather than built here, since it was
		// started with port argument 0.
		app.getSettings().putString(WebRequests.SERVER_URL, server.getBaseUrl());
		app.getSettings().putString(PingTester.PING_HOST, "127.0.0.1");
		captive = app.getCaptive();
		// Each pause is cut to 20 ms and the periodic check to 100 ms so that the polls and probes
		// the tests wait for finish well inside waitFor's 9 s limit.
		captive.shortPause = 20L;
		captive.longPause = 20L;
		captive.pollInterval = 20L;
		captive.checkInterval = 100L;
		captive.certRetryDelay = 20L;
		captive.pingInterval = 20L;
		// Callbacks become strings: "internet", "offline", or the new connected state's enum name
		// such as ATTEMPTING_SIGN_IN.
		WifiEventDispatcher.addListener(new WifiEventAdapter() {
			@Override
			public void onInternetAccessed() {
				events.add("internet");
			}

			@Override
			public void onNoInternet(Boolean lost) {
				events.add("offline");
			}

			@Override
			public void onConnectedStateChanged(BxApproval.ConnectedState previous, BxApproval.ConnectedState state) {
				events.add(state.name());
			}
		});

		// the joined network, its traffic bound to Wi-Fi, the screen off, the service running
		info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(SSID);
		shadowOf(info).setBSSID(BSSID);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		// The connection info is in place before bindToWifi and any broadcast, since both may read
		// SSID, BSSID and supplicant state from the WifiManager.
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		app.getWifiHelper().bindToWifi();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The first registered callback is taken to be the one bindToWifi just registered; network
		// 7 and empty link properties are then delivered to it as the platform would when Wi-Fi
		// comes up.
		ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
		Network network = ShadowNetwork.newInstance(7);
		callback.onAvailable(network);
		callback.onLinkPropertiesChanged(network, new LinkProperties());
		shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.process = context.getPackageName();
		running.service = new ComponentName(context, BxService.class);
		// The faked running-service list names BxService in this package, so a query of running
		// services finds it alongside the created service.
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		service = Robolectric.buildService(BxService.class).create();
	}

	@After
	public void tearDown() throws Exception {
		// Disconnecting first waits for the captive thread to end while the server still answers;
		// the app singleton is released last so the next test class starts fresh.
		disconnect();
		service.destroy();
		server.stop();
		data.delete();
		app.release();
	}

	/** Android's broadcast that Wi-Fi dropped; the session ends. */
	private void disconnect() throws Exception {
		// After the thread is gone the state goes back to COMPLETED, so the next connect broadcast
		// reads a joined network.
		shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
		context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		assertTrue(waitFor(() -> captive.captiveThread == null));
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
	}

	/** The network as the stub plays it, then Android's broadcast that the device is connected. */
	private void connect(boolean portal, int certificate) throws Exception {
		// Read, modify and write keeps every other key of the stub data; for example connect(true,
		// 1000) leaves it with "captive":true and "certificate":1000.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
		Files.write(data.toPath(), json.put("captive", portal).put("certificate", certificate).toString().getBytes(StandardCharsets.UTF_8));
		context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	private static boolean waitFor(Callable<Boolean> done) throws Exception {
		// Polls for up to 9000 ms, idling the main looper on each round so that work posted there
		// runs, then sleeping 20 ms. The final call decides the result, so a condition met right
		// at the deadline still passes.
		for (long end = System.currentTimeMillis() + 9000; !done.call() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return done.call();
	}

	private boolean portalGone() {
		WebRequests web = app.getWebRequests();
		// The portal counts as gone once the check URL's answer, fetched with argument 0, contains
		// a "mid" key.
		return web.fetch(web.getCheckUrl(0L)).contains("\"mid\"");
	}

	/** The launched app's home card: the device joins another hotspot at another street. */
	@Test
	public void homeCardLooksUpTheStreetOfANewConnection() throws Exception {
		StartTest.placeAt(app, 40.0, "1 Main Street");
		// The home card first shows the street placed for the first location; moving the location
		// and then connecting to a new BSSID must update it.
		SpotWiFi home = StartTest.launch(0);
		assertTrue(waitFor(() -> StartTest.text(home, R.id.home_address).equals("1 Main Street")));

		StartTest.placeAt(app, 40.1, "2 Oak Avenue");
		shadowOf(info).setBSSID("02:aa:bb:cc:dd:02");
		connect(false, 1000);
		assertTrue(waitFor(() -> StartTest.text(home, R.id.home_address).equals("2 Oak Avenue")));
	}

	@Test
	public void portalIsSignedInWhereAllowed() throws Exception {
		connect(true, 1000);
		assertTrue(waitFor(this::portalGone));
		// Signing in must not blacklist the joined network.
		assertFalse(app.blacklistStore().contains(BSSID, SSID, 0.0, 0.0));
		// the speed check's portal wait and the sign-in events read this state
		assertTrue(waitFor(() -> events.contains("ATTEMPTING_SIGN_IN") && !app.getConnection().isCaptivePortal()));
	}

	@Test
	public void portalWithoutSignInIsLeftAndBlacklisted() throws Exception {
		// Sign-in is turned off through a library instance with the token "token" before the
		// portal appears.
		new BxLibrary(context, "token", false).enableCaptiveSignIn(false);
		connect(true, 1000);
		// Waits on the second BSSID's entry, then checks the joined one too: both are blacklisted
		// for the portal SSID.
		assertTrue(waitFor(() -> app.blacklistStore().contains("02:00:00:00:00:09", SSID, 0.0, 0.0)));
		assertTrue(app.blacklistStore().contains(BSSID, SSID, 0.0, 0.0));
		assertFalse(portalGone());
		// The next queued notification must have type 18033.
		assertEquals(Integer.valueOf(18033), app.getNotifications().getType(app.getNotifications().next()));
	}

	@Test
	public void invalidCertificateBlacklistsThePreapprovedNetworkValidPasses() throws Exception {
		// A preapproved "city" entry is what makes the certificate check apply here.
		app.getPreapprovalManager().addPreapproved("city");
		// probe, certificate, first periodic probe
		connect(false, 1000);
		assertTrue(waitFor(() -> server.getRequestCount() >= 3));
		disconnect();
		// Certificate value 1000 passes: nothing is blacklisted after a full probe cycle.
		assertFalse(app.blacklistStore().contains(BSSID, SSID, 0.0, 0.0));

		connect(false, 2010);
		assertTrue(waitFor(() -> app.blacklistStore().contains(BSSID, SSID, 0.0, 0.0)));
		// With value 2010 only the joined BSSID is blacklisted, not the other one.
		assertFalse(app.blacklistStore().contains("02:00:00:00:00:09", SSID, 0.0, 0.0));
	}

	@Test
	public void pingDecidesReachabilityWhenTheInternetCheckFails() throws Exception {
		// Loopback ping must work first, so a later offline event comes from the host change and
		// not from pinging never working.
		assertTrue(app.getPingTester().ping("127.0.0.1") >= 0);
		// Keeps each failing ping short enough for waitFor.
		captive.pingTimeout = 200L;
		connect(false, 1000);
		assertTrue(waitFor(() -> server.getRequestCount() >= 3));
		// the server (the internet) stops answering and no ping gets a latency above 0 ms
		app.getSettings().putString(PingTester.PING_HOST, "nohost.invalid");
		server.stop();
		// Cleared after the outage begins so only reactions to it are checked.
		events.clear();
		assertTrue(waitFor(() -> events.contains("offline")));
		assertFalse(events.contains("internet"));
	}
}
