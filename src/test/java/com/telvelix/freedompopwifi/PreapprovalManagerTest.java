/*
 * Exercises the preapproval download against a local stub server that serves a temporary copy of
 * its shipped data, which a test may rewrite between fetches. setUp pins the device to a GPS fix,
 * grants fine location, makes background tasks run inline and initializes the app context. It then
 * sets the server URL and refreshes the location, and takes the manager only after that, so every
 * fetch sees a known position and server. Results are read back through stored(), which reduces
 * the address table to one sorted string that compares a whole download at once.
 */
package com.telvelix.freedompopwifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PreapprovalManagerTest {
	/**
	 * The fake fix's coordinates, reused in lookups, so the expected hotspots are the ones within
	 * 16 km of this point.
	 */
	private static final double LAT = 40.758, LNG = -73.9855;
	private File data;
	private StubServer server;
	private AppContext app;
	private PreapprovalManager manager;

	@Before
	public void setUp() throws Exception {
		// the server's data as shipped, in a copy a test may change
		data = File.createTempFile("stub-data", ".json");
		// REPLACE_EXISTING is needed because createTempFile has already created the target file.
		Files.copy(new File(StubServer.DEFAULT_DATA).toPath(), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		server = StubServer.start(0, data.getPath());
		// the app's tasks run at once on the calling thread
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		Application context = RuntimeEnvironment.getApplication();
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LNG);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		// The server URL and the location refresh go through the freshly initialized context, and
		// the manager is taken last, after both are set.
		app = AppContext.initialize(context);
		app.getSettings().putString(WebRequests.SERVER_URL, server.getBaseUrl());
		app.getLocation().refresh(true, true);
		manager = app.getPreapprovalManager();
	}

	/** The singleton and the helper's static connection outlive a test; each test starts afresh. */
	@After
	public void tearDown() throws Exception {
		server.stop();
		data.delete();
		app.release();
		// Closed after release so that no connection from this test reaches the next one.
		app.getDatabaseHelper().close();
	}

	private void poll() {
		// A zero delay plus an idle of the main looper runs the refresh. With the inline executor
		// from setUp, the whole download has finished when poll returns.
		manager.scheduleRefresh(0L);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Object ids of the stored downloaded hotspots, and the ssids of the regions. */
	private TreeSet<String> stored() {
		// A TreeSet sorts as strings, so the numeric ids come first and "REGION16/16000" comes
		// last, because digits sort before letters.
		TreeSet<String> ids = new TreeSet<>();
		// Shared rows are regions and are shown as ssid/range; every other row is shown by its
		// object id.
		for (AddressRecord rec : (Collection<AddressRecord>) app.getAddressTable().getAll().values())
			ids.add(rec.editable == PreapprovedDao.EDITABLE_SHARED ? rec.ssid + "/" + rec.range : rec.objectId.toString());
		return ids;
	}

	@Test
	public void downloadsHotspotsInRangeOverTwoPagesOnceForARegion() {
		poll();

		// the five hotspots within 16 km, on pages of three, and the region downloaded
		assertEquals("[101, 102, 103, 104, 105, REGION16/16000]", stored().toString());
		// Looked up by bssid, ssid and the fix, so the match comes from a downloaded row rather
		// than from a name search.
		AddressRecord cafe = app.getAddressTable().findMatch("02:11:22:33:44:01", "HarborCafe", LAT, LNG, 100L);
		assertEquals("Harbor Cafe", cafe.name);
		// traders came with the first page; a trader's own network limit beats the default one
		TraderInfo city = app.getTraderTable().findTrader("city");
		assertEquals("Connected to City Net", city.notice);
		assertEquals(-80, city.connectDbm);

		// A second poll at the same fix must make no new request, since the region covering it is
		// already stored.
		int asked = server.getRequestCount();
		poll();
		assertEquals(asked, server.getRequestCount());
	}

	@Test
	public void removalFromTheServerDeletesTheLocalRow() throws Exception {
		poll();
		JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), "UTF-8"));
		JSONArray spots = json.getJSONArray("hotspots");
		for (int i = 0; i < spots.length(); i++)
			if (spots.getJSONObject(i).getLong("oid") == 102)
				spots.getJSONObject(i).put("removed", true);
		// The copy is rewritten with hotspot 102 flagged removed, so the next fetch receives the
		// changed data.
		Files.write(data.toPath(), json.toString().getBytes("UTF-8"));

		// Fetched directly rather than through poll, which the first test shows asks for nothing
		// once the region is stored.
		manager.fetchPreapprovalsAsync(LAT, LNG, 20L, 16, 1, false, false, null);

		assertEquals("[101, 103, 104, 105, REGION16/16000]", stored().toString());
	}

	@Test
	public void currentNetworkAddedAsPreapprovedIsFound() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("lobby");
		shadowOf(info).setBSSID("02:aa:bb:cc:dd:01");
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf((WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

		// Stores the network currently connected (set just above) as a preapproved hotspot tagged
		// with the given trader.
		manager.addPreapproved("city");

		AddressRecord rec = app.getAddressTable().findMatch("02:aa:bb:cc:dd:01", "lobby", LAT, LNG, 100L);
		// The ssid "lobby" comes back named "Lobby"; the row is found at the fix's position with
		// the trader as its sell tag.
		assertEquals("Lobby", rec.name);
		assertEquals("city", rec.sellTag);
		assertEquals(LAT, rec.latitude, 0.000001);
	}

	@Test
	public void marketRequestPagesTheSameDownload() throws Exception {
		JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), "UTF-8"));
		// The data copy is flagged for market before setUseMarket, so the market fetch below finds
		// paged market data on the server.
		Files.write(data.toPath(), json.put("market", true).toString().getBytes("UTF-8"));
		manager.setUseMarket(true);

		manager.fetchPreapprovalsAsync(LAT, LNG, 20L, 16, 1, true, false, null);

		// The market path stores the same five hotspots and the region as the plain download, and
		// it also fills in the traders.
		assertEquals("[101, 102, 103, 104, 105, REGION16/16000]", stored().toString());
		assertEquals("Harbor Wireless", app.getTraderTable().findTrader("harbor").name);
	}
}
