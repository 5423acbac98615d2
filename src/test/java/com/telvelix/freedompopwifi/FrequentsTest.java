/*
 * Learns frequent networks by running BxService's work loop by hand on Robolectric's clock. setUp
 * fixes the clock, makes AsyncTasks run inline, initializes the app with radio management off,
 * creates the service and runs its first doWork. It also records the SSIDs offered and the
 * notification ids cancelled. tick advances 11 minutes and runs one pass, and day runs a number of
 * passes and then jumps to the same time next day. rows reads the frequents table keyed by
 * decrypted BSSID and fails if a BSSID appears twice.
 */
package com.telvelix.freedompopwifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowScanResult.newInstance;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

/** Frequent networks learnt on the service's work loop; Clock reads Robolectric's clock so days can pass. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.telvelix.freedompopwifi.Clock")
public class FrequentsTest {
	/**
	 * 86,400,000 ms.
	 */
	private static final long DAY = 24L * 60L * 60L * 1000L;
	private AppContext app;
	private BxService service;
	private WifiManager manager;
	private String[] offered;
	private final ArrayList<Integer> cancelled = new ArrayList<Integer>();

	@Before
	public void setUp() {
		// Day 20000 after the epoch plus one hour, so the first passes stay on one calendar day.
		SystemClock.setCurrentTimeMillis(20000L * DAY + 3600000L);
		// each recording task runs to its end when started
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// initialize rather than getInstance, so the test gets a fresh singleton on this context.
		app = AppContext.initialize(RuntimeEnvironment.getApplication());
		manager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
		// the auto-connect engine leaves the radio on
		app.getSettings().putString("bx_enable_radio_management", "false");
		service = Robolectric.buildService(BxService.class).create().get();
		// the service's first work run makes it: its first pass comes 20 s later
		service.doWork();
		WifiEventDispatcher.addListener(new WifiEventAdapter() {
			@Override
			public void onFrequentsAvailable(String[] frequents) { offered = frequents; }
			@Override
			public void onCancelNotification(Integer id, Integer reason) { cancelled.add(id); }
		});
	}

	@After
	public void tearDown() {
		app.release();
	}

	private void scan(ScanResult... results) {
		shadowOf(manager).setScanResults(Arrays.asList(results));
		// as BxReceiver does when new scan results arrive
		WifiHelper.setCacheTimestamp(Clock.now());
	}

	/** One run of the service's work loop, 11 minutes after the last: a recording pass and a check are due. */
	private void tick() {
		ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
		service.doWork();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void day(int passes) {
		for (int i = 0; i < passes; i++) tick();
		// The ticks already moved the clock, so the jump covers only the rest; day(4) advances 4 ×
		// 11 = 44 minutes in ticks, then 86,400,000 − 2,640,000 = 83,760,000 ms, exactly one day
		// in all.
		ShadowSystemClock.advanceBy(Duration.ofMillis(DAY - passes * 11L * 60000L));
	}

	private HashMap<String, FrequentEntry> rows() {
		HashMap<String, FrequentEntry> rows = new HashMap<String, FrequentEntry>();
		for (Object o : app.getFrequentsTable().getFrequents()) {
			FrequentEntry e = (FrequentEntry) o;
			// put returns the earlier entry for a repeated BSSID, so a non-null value means
			// duplicate rows.
			assertNull("one row per BSSID", rows.put(app.getDatabaseHelper().decrypt(e.bssid), e));
		}
		return rows;
	}

	@Test
	public void networkNearOnFiveDaysIsOfferedThenDemotedOnceConnected() {
		scan(newInstance("Cafe", "00:11:22:33:44:01", "[ESS]", -50, 2412));
		// Four days of four passes give 16 sightings and no offer yet.
		for (int d = 0; d < 4; d++) day(4);
		assertNull(offered);
		tick();
		tick();
		tick();
		tick();
		// Four more passes on the fifth day bring the count to 20 and the network is offered.
		assertArrayEquals(new String[] { "Cafe" }, offered);
		assertEquals(20L, (long) rows().get("00:11:22:33:44:01").counts.count);

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Cafe");
		shadowOf(info).setBSSID("00:11:22:33:44:01");
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(manager).setConnectionInfo(info);
		cancelled.clear();
		tick();
		// Connecting to the offered network cancels notification 18037 and moves its row to state
		// 1.
		assertEquals(Arrays.asList(18037), cancelled);
		assertEquals(1, (int) rows().get("00:11:22:33:44:01").state);
		// no recording while connected
		assertEquals(20L, (long) rows().get("00:11:22:33:44:01").counts.count);
	}

	@Test
	public void refreshOffersANetworkSeenOnceButOnlyThatOnce() {
		scan(newInstance("Cafe", "00:11:22:33:44:01", "[ESS]", -50, 2412));
		// A refresh offers a network seen only once, but the next work pass does not offer it
		// again.
		app.getFrequentNetworks().refreshFrequents();
		assertArrayEquals(new String[] { "Cafe" }, offered);
		offered = null;
		tick();
		assertNull(offered);
	}

	@Test
	public void outOfRangeEntriesArePrunedOrTrimmedWithoutDuplicates() {
		ScanResult home = newInstance("Home", "00:11:22:33:44:02", "[ESS]", -40, 2437);
		ScanResult shop = newInstance("Shop", "00:11:22:33:44:03", "[ESS]", -60, 2462);
		scan(home, shop);
		day(4);
		// Bus is seen on one pass only, and afterwards Home alone stays in range for two passes.
		scan(home, shop, newInstance("Bus", "00:11:22:33:44:04", "[ESS]", -55, 2412));
		tick();
		scan(home);
		tick();
		tick();
		HashMap<String, FrequentEntry> rows = rows();
		// Bus is pruned, so only Home and Shop are left.
		assertEquals(2, rows.size());
		assertTrue(rows.containsKey("00:11:22:33:44:02"));
		// the day with a single pass is trimmed off, the four-pass day stays
		FrequentEntry trimmed = rows.get("00:11:22:33:44:03");
		assertEquals(1, trimmed.counts.days.size());
		assertEquals("Shop", app.getDatabaseHelper().decrypt(trimmed.ssid));
	}
}
