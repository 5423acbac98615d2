/*
 * Robolectric tests drive BxService and BxApproval against a shadow WifiManager whose scan holds
 * the stored hotspot and a second network. setUp records listener callbacks as short strings in
 * events and runs AsyncTasks inline. Tests then store a preapproved row, run the work loop or
 * approval steps, fake an association with associate, and poll with waitFor for events or Wi-Fi
 * state. The last test checks candidate ordering by SignalStrengthComparator directly.
 */
package com.telvelix.freedompopwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowScanResult.newInstance;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

/** The auto-connect engine against Robolectric's Wi-Fi, with a hotspot stored as preapproved. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalTest {
	private static final String CAFE = "00:11:22:33:44:55";
	private Application context;
	private AppContext app;
	private WifiManager manager;
	/**
	 * A copy-on-write list is used because callbacks can arrive from the service's threads while
	 * the test thread reads the list.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		app = AppContext.getInstance(context);
		manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// AsyncTasks run on the calling thread at once, so their effects show without idling a
		// background executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		WifiEventDispatcher.addListener(new WifiEventAdapter() {
			@Override
			public void onConnecting() {
				events.add("connecting");
			}

			@Override
			public void onConnected(String ssid) {
				events.add("connected " + ssid);
			}

			@Override
			public void onShowNotification(Integer id, Integer level, String message) {
				events.add("shown " + id + " " + message);
			}
		});
		// Neighbour is stronger (-45 against -55) but has no stored row; the tests expect FreeCafe
		// as the joined network.
		shadowOf(manager).setScanResults(Arrays.asList(
				newInstance("FreeCafe", CAFE, "[WPA2-PSK-CCMP][ESS]", -55, 2437),
				newInstance("Neighbour", "00:11:22:33:44:66", "[WPA2-PSK-CCMP][ESS]", -45, 2412)));
		WifiHelper.setCacheTimestamp(Clock.now());
	}

	@After
	public void tearDown() {
		// app comes from getInstance and is released after every test.
		app.release();
	}

	private void storeHotspot(Long maxSeconds) {
		// An expiration of Long.MAX_VALUE keeps the row alive for the whole test;
		// expiredHotspotIsDroppedUnjoined passes 1 instead.
		storeHotspot(maxSeconds, Long.MAX_VALUE);
	}

	private Long storeHotspot(Long maxSeconds, Long expiration) {
		// This returns the new row's id. Its SSID, BSSID and password match the scan entry and the
		// assertions on the joined configuration.
		return app.getAddressTable().addPreapproved(PreapprovedDao.EDITABLE_DEFAULT, "Cafe", "", "", false, CAFE, "FreeCafe", "secret123", "",
				0.0, 0.0, 0L, 100L, PreapprovedDao.BUY_NONE, 0L, maxSeconds, 0L, 0L, 0f, "", 0L, 0f, "", expiration, 0L, 0L, true);
	}

	/** The service, made by Android, with one run of its work loop done. */
	private ServiceController<BxService> serviceAfterOnePass() {
		ServiceController<BxService> service = Robolectric.buildService(BxService.class).create();
		// doWork runs a single pass on the test thread, so the state is settled when this returns.
		service.get().doWork();
		return service;
	}

	private void associate() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("FreeCafe");
		shadowOf(info).setBSSID(CAFE);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		// Later calls to getConnectionInfo see FreeCafe fully associated.
		shadowOf(manager).setConnectionInfo(info);
	}

	private static boolean waitFor(Callable<Boolean> done) throws Exception {
		// This polls every 50 ms for up to 9 s, then checks once more, so a condition met right at
		// the deadline still counts.
		for (long end = System.currentTimeMillis() + 9000; !done.call() && System.currentTimeMillis() < end;) {
			// the main looper's clock moves with the real one
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// The real sleep gives the service's own threads time to run between checks.
			Thread.sleep(50);
		}
		return done.call();
	}

	@Test
	public void serviceWorkLoopJoinsPreapprovedHotspotAndNotifiesOnAssociation() throws Exception {
		storeHotspot(0L);
		BxService.startService(context);
		Intent start = shadowOf(context).getNextStartedService();
		// startCommand(0, 1) hands the service the intent that startService queued.
		ServiceController<BxService> service = Robolectric.buildService(BxService.class, start).create().startCommand(0, 1);
		// the work loop tells "connecting" before it adds and enables the network
		assertTrue(waitFor(() -> events.contains("connecting") && manager.getConfiguredNetworks().size() == 1
				&& shadowOf(manager).isNetworkEnabled(manager.getConfiguredNetworks().get(0).networkId)));
		WifiConfiguration joined = manager.getConfiguredNetworks().get(0);
		// The SSID and PSK are stored in quotes, the plain-text form WifiConfiguration uses.
		assertEquals("\"FreeCafe\"", joined.SSID);
		assertEquals("\"secret123\"", joined.preSharedKey);

		associate();
		assertTrue(waitFor(() -> events.contains("connected FreeCafe")));
		assertTrue(events.indexOf("connecting") < events.indexOf("connected FreeCafe"));
		// a preapproved hotspot (type 1 with its record) is told with 18003
		assertTrue(waitFor(() -> events.contains("shown 18003 FreeCafe")));
		assertTrue(app.getAddressTable().getById(app.getCurrentConfig().getPreapproval().preapprovedId).visitedId > 0);
		// The thread handles are read before destroy so they can still be joined afterwards.
		Thread work = service.get()._workThread, sleep = service.get()._sleepThread;
		service.destroy();
		// no work loop outlives the test
		work.join(5000);
		sleep.join(5000);
	}

	@Test
	public void receiverRemovesTheNetworkTheEngineMadeOnceTheServiceStops() {
		storeHotspot(0L);
		serviceAfterOnePass().destroy();
		assertEquals(1, manager.getConfiguredNetworks().size());

		context.getSharedPreferences(context.getPackageName(), 0).edit().putLong("ReceiverStartTicks", System.currentTimeMillis()).commit();
		context.sendBroadcast(new Intent("com.bandwidthx.ACTION_RECEIVED"));
		// Idling the main looper delivers the broadcast to its receiver before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(manager.getConfiguredNetworks().isEmpty());
	}

	@Test
	public void retriesJoinTheOneConfigurationTheEngineMade() {
		storeHotspot(0L);
		// the join never associates: each pass tries again
		app.getApproval().postapprovalRetry = 0L;
		ServiceController<BxService> service = serviceAfterOnePass();
		service.get().doWork();
		service.get().doWork();
		assertEquals(Arrays.asList("connecting", "connecting", "connecting"), events);
		assertEquals(1, manager.getConfiguredNetworks().size());
		service.destroy();
	}

	@Test
	public void expiredHotspotIsDroppedUnjoined() {
		// With an expiration of 1, one pass removes the row and adds no network.
		Long id = storeHotspot(0L, 1L);
		serviceAfterOnePass().destroy();
		assertNull(app.getAddressTable().getById(id));
		assertTrue(manager.getConfiguredNetworks().isEmpty());
	}

	@Test
	public void nothingUsableInRangeTurnsWifiOffWithRadioManagement() throws Exception {
		BxApproval approval = app.getApproval();
		// All four delays are set to zero so the approval steps run without waiting.
		approval.speedCheckDelay = approval.retryPauseDelay = approval.postapprovalRetry = approval.approvalRetryDelay = 0L;
		assertTrue(app.getSettings().isAutoMode());
		assertTrue(manager.isWifiEnabled());

		approval.initialize();
		approval.update();
		// No hotspot is stored here, so neither scan entry is usable; after NEAR_CHECK the engine
		// turns Wi-Fi off and the state falls to NONE.
		assertEquals(CheckType.NEAR_CHECK, approval.getApprovalState());
		assertTrue(waitFor(() -> !manager.isWifiEnabled()));
		assertEquals(CheckType.NONE, approval.getApprovalState());
	}

	@Test
	public void sessionOnHotspotEndsWhenItsMaxSecondsPass() throws Exception {
		storeHotspot(1L);
		BxApproval approval = app.getApproval();
		approval.initialize();
		approval.update();
		// The first update picks FreeCafe before any association; the second, after associate,
		// lets the engine see the link.
		assertEquals("FreeCafe", app.getCurrentConfig().getSsid());
		associate();
		approval.update();
		assertTrue(waitFor(() -> events.contains("connected FreeCafe")));

		// A maxSeconds of 1 ends the session, and the sign is that the current config loses its
		// preapproval within waitFor's 9 s.
		assertTrue(waitFor(() -> app.getCurrentConfig().getPreapproval() == null));
	}
	private Candidate candidate(int level, Double distance) {
		KnownBssid entry = new KnownBssid(app.getWifiHelper());
		entry.level = level;
		// A null distance builds a candidate with no Location, which is the unknown-place case.
		return new Candidate(entry, null, distance == null ? null : new Candidate.Location(distance));
	}

	@Test
	public void bestCandidateIsStrongAndNearWithUnknownPlacesLast() {
		Candidate a = candidate(-40, 10.0), b = candidate(-45, 1.0), unknown = candidate(-42, null), weak = candidate(-70, 0.5);
		List<Candidate> list = new ArrayList<Candidate>(Arrays.asList(weak, unknown, a, b));
		// whatever the order in the scan
		for (int seed = 0; seed < 24; seed++) {
			Collections.shuffle(list, new Random(seed));
			Collections.sort(list, new SignalStrengthComparator(app.getApproval()));
			// b ranks above a although 5 dB weaker, because it is nearer (1 against 10). unknown
			// (-42) ranks below both, though stronger than b. weak (-70) comes last, though
			// nearest (0.5).
			assertEquals(Arrays.asList(b, a, unknown, weak), list);
		}
	}
}
