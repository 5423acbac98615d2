/*
 * Tests the app's speed tester against a local stub server. setUp fakes a completed Wi-Fi
 * association and a GPS fix, points the app's server URL at the stub, refreshes the location and
 * registers a listener that collects every capacity measurement in `measured`. The tests then
 * drive single loads, speed checks started by a Wi-Fi broadcast or by startSpeedCheck, and
 * recording, shortening the tester's timing fields so runs stay short. tearDown stops the service
 * and the tester's check and record threads and waits for them before it stops the stub and
 * releases the app, so no worker outlives either.
 */
package com.telvelix.freedompopwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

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

import stubserver.SpeedEndpoints;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SpeedTest {
	private StubServer server;
	private Application context;
	private AppContext app;
	private ServiceController<BxService> service;
	/**
	 * A copy-on-write list lets the test thread read entries that listener callbacks add from the
	 * tester's threads.
	 */
	private final List<Long> measured = new CopyOnWriteArrayList<Long>();

	@Before
	public void setUp() throws Exception {
		// The stub is started on port 0, and its real base URL is read back below and stored as
		// the app's server URL.
		server = StubServer.start(0, StubServer.DEFAULT_DATA);
		context = RuntimeEnvironment.getApplication();
		// The SSID, BSSID and COMPLETED state make the app see a finished association; the
		// recording test later expects these same values in the uploaded record.
		WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Lounge");
		shadowOf(info).setBSSID("00:11:22:33:44:11");
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// Without the fine-location grant the fix set below could not be read, and the recorded
		// latitude of 40.758 checked later would be missing.
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.758);
		fix.setLongitude(-73.9855);
		fix.setAccuracy(20);
		// Stamping the fix with the current time makes it recent when refresh reads it.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		app = AppContext.initialize(context);
		app.getSettings().putString(WebRequests.SERVER_URL, server.getBaseUrl());
		app.getLocation().refresh(true, true);
		WifiEventDispatcher.addListener(new WifiEventAdapter() {
			@Override
			public void onCapacityMeasured(Long capacity) {
				measured.add(capacity);
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		if (service != null)
			service.destroy();
		SpeedTester tester = app.getSpeedTester();
		// Both threads are read before the stop calls, so the joins below wait for the threads
		// that were actually running.
		Thread check = tester.checkThread, record = tester.recordThread;
		tester.stopCheck();
		tester.stopRecording();
		// Each join is capped at 5 s, and a thread that was never started is null and is skipped.
		for (Thread t : new Thread[] { check, record })
			if (t != null)
				t.join(5000);
		Thread.sleep(tester.shortDuration);
		server.stop();
		app.release();
		app.getDatabaseHelper().close();
	}

	/**
	 * Polls the condition for up to 15 s. Each round idles the main looper so posted callbacks
	 * run, then sleeps 50 ms. The result is the condition evaluated once more after the loop, so a
	 * condition that turns true at the deadline still counts. For example, if it becomes true
	 * after three rounds, the method returns true after about 150 ms.
	 */
	private static boolean waitFor(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !done.call() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return done.call();
	}

	/**
	 * Scans every live thread in the JVM for a ThroughputThread whose owner is this tester and
	 * that is still alive.
	 */
	private static boolean samplerAlive(SpeedTester tester) {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof ThroughputThread && ((ThroughputThread) t).owner == tester && t.isAlive())
				return true;
		return false;
	}

	@Test
	public void loadSpeedMeasuresTheStubAndStopsItsSamplers() throws Exception {
		SpeedTester tester = app.getSpeedTester();
		// Two rounds, with an ambient measurement between them, show that a second load works
		// after the first one's samplers are gone.
		for (int round = 0; round < 2; round++) {
			assertTrue(tester.loadSpeed("", 0L, 0L) > 0);
			tester.measureAmbient();
		}
		// The 500 ms pause gives the samplers time to end before the check that none of this
		// tester's threads remain.
		Thread.sleep(500);
		assertFalse(samplerAlive(tester));
	}

	/** The app starts a check once Wi-Fi connects; a stricter check replaces it and fails. */
	@Test
	public void checkAfterConnectingPassesAndAStricterOneFails() throws Exception {
		SpeedTester tester = app.getSpeedTester();
		// A 2 s window and a 100 ms poll keep the check short enough for waitFor's 15 s limit.
		tester.recentWindowMs = 2000L;
		tester.captivePollMs = 100L;
		// The service must exist before the broadcast, because the check under test is started in
		// reaction to NETWORK_STATE_CHANGED.
		service = Robolectric.buildService(BxService.class).create();
		context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		assertTrue(waitFor(() -> measured.size() > 0));
		// what the stub delivers passes the app's threshold (0) and a 1 Mbps one alike
		assertTrue(Math.abs(measured.get(0)) > 1000000L);

		// the passed check goes on with ambient readings, one after another: the restart lands in one
		tester.finalPollMs = 10L;
		// The pause lets the passed check move on to its ambient readings before a new check
		// replaces it.
		Thread.sleep(1500);
		Thread old = tester.checkThread;
		// 1000000000 is 1000 times the 1 Mbps bound in the comment above, so the stub's speed
		// falls at or below it.
		long threshold = 1000000000L;
		tester.startSpeedCheck(threshold);
		// The old thread must end within 2 s, and a different, live thread must take its place.
		old.join(2000);
		assertFalse(old.isAlive());
		assertTrue(tester.isChecking());
		assertTrue(tester.checkThread != null && tester.checkThread != old);

		assertTrue(waitFor(() -> measured.size() > 1));
		// The second capacity comes from the stricter check: it is positive and no more than the
		// threshold, so that check fails.
		long failing = measured.get(1);
		assertTrue(failing > 0 && failing <= threshold);
	}

	/** A listener registered as the UI registers hears the server answer, a new fix, a speed measured and slow internet. */
	@Test
	public void listenerHearsServerContactFixSpeedAndSlowInternet() throws Exception {
		final List<String> heard = new CopyOnWriteArrayList<String>();
		WifiEventDispatcher.addListener(new WifiEventAdapter() {
			@Override
			public void onContactedServer() {
				heard.add("server");
			}

			@Override
			public void onLocationChanged(Double latitude, Double longitude) {
				heard.add("fix " + latitude);
			}

			@Override
			public void onSpeedMeasured(Integer downloads, Long speed) {
				heard.add("speed");
			}

			@Override
			public void onSlowInternet() {
				heard.add("slow");
			}
		});
		// sync returning true is what triggers the "server" entry.
		assertTrue(app.getServer().sync());
		// The new fix is set one second ahead, at latitude 41.0, so the app takes it as a change
		// from setUp's 40.758.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(41.0);
		fix.setTime(System.currentTimeMillis() + 1000);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		app.getLocation().refresh(true, true);
		// The second refresh sees the same fix and must not report it again; otherwise the third
		// entry heard would be a second "fix" and not "speed".
		app.getLocation().refresh(true, true);
		SpeedTester tester = app.getSpeedTester();
		tester.recentWindowMs = 2000L;
		tester.captivePollMs = 100L;
		// The 1000000000 threshold is above what the stub delivers, so the check reports slow
		// internet after the speed.
		tester.startSpeedCheck(1000000000L);
		assertTrue(waitFor(() -> heard.contains("slow")));
		assertEquals("[server, fix 41.0, speed]", heard.subList(0, 3).toString());
	}

	@Test
	public void recordingSavesSpeedPointsAndUploadsThem() throws Exception {
		SpeedTester tester = app.getSpeedTester();
		// A 50 ms interval lets two records reach the stub well within waitFor's limit.
		tester.recordingIntervalMs = 50L;
		// Refreshing the connection info puts the faked SSID and BSSID into the saved records.
		app.getWifiHelper().refreshConnectionInfo();
		// Records from earlier tests stay in the stub's list, so this test counts from `before`
		// and reads its first record at that index.
		int before = SpeedEndpoints.received().size();
		tester.startRecording(60000L, 1L);
		assertTrue(app.getPreferences().getBoolean("SpeedRecording", false));
		assertTrue(waitFor(() -> SpeedEndpoints.received().size() >= before + 2));
		Thread record = tester.recordThread;
		tester.stopRecording();
		record.join(5000);
		// Because the default given here is true, only a stored false passes this assertion.
		assertFalse(app.getPreferences().getBoolean("SpeedRecording", true));

		JSONObject rec = SpeedEndpoints.received().get(before);
		assertEquals("Lounge", rec.getString("ssid"));
		assertEquals("00:11:22:33:44:11", rec.getString("bssid"));
		assertEquals(40.758, rec.getDouble("lat"), 1e-6);
		assertTrue(rec.getLong("bps") > 0);
		// each save is followed by a flush, which sends and drops the records once two are stored
		assertTrue(app.speedRecords().records().size() < 2);
	}
}
