/*
 * Tests the app's database-backed stores through DatabaseHelper: connected SSIDs, data spans and
 * usages, diagnostics, feedbacks, frequents, preapproved hotspots and settings. For the upgrade
 * and recovery tests, an older database file is written directly with oldFile before the helper
 * opens it. fileText reads the raw bytes of the database and its write-ahead log, so a test can
 * check that chosen values do not appear there in plain form. tearDown disposes and closes the
 * helper and clears AppContext's static instance, so each setUp builds a new singleton.
 */
package com.telvelix.freedompopwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
	private AppContext app;
	private DatabaseHelper db;

	@Before
	public void setUp() {
		app = AppContext.initialize(RuntimeEnvironment.getApplication());
	}

	/**
	 * Keeps the helper in a field so tearDown can dispose of it. Tests that need an older file
	 * call oldFile before this.
	 */
	private DatabaseHelper open() {
		db = app.getDatabaseHelper();
		return db;
	}

	/** A database file made before the app opens it. */
	private SQLiteDatabase oldFile(int version, String... sql) {
		java.io.File path = RuntimeEnvironment.getApplication().getDatabasePath("BxDatabase");
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		for (String s : sql)
			old.execSQL(s);
		old.setVersion(version);
		old.close();
		return old;
	}

	/** The singleton and the helper's static connection outlive a test; each test starts afresh. */
	@After
	public void tearDown() throws Exception {
		if (db != null) {
			db.dispose();
			db.close();
		}
		Field f = AppContext.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** The database file and its write-ahead log, as bytes in one string. */
	private String fileText() throws Exception {
		java.io.File path = RuntimeEnvironment.getApplication().getDatabasePath("BxDatabase");
		java.io.File wal = new java.io.File(path.getPath() + "-wal");
		// ISO-8859-1 maps each byte to one character, so any value stored as plain ASCII shows up
		// as a substring.
		String text = new String(Files.readAllBytes(path.toPath()), "ISO-8859-1");
		// Recent writes can still sit in the -wal file rather than the main file, so it is
		// appended when present.
		return wal.exists() ? text + new String(Files.readAllBytes(wal.toPath()), "ISO-8859-1") : text;
	}

	@Test
	public void connectedSsidsAreStoredHiddenAndRemoved() throws Exception {
		open();
		ConnectedTable table = db.getConnectedTable();
		table.addConnected("HomeNetwork");
		// The second name differs only in case; the table still holds one row, and that row keeps
		// the first spelling.
		table.addConnected("homenetwork");
		ArrayList<ConnectedEntry> all = table.getConnecteds();
		assertEquals(1, all.size());
		assertEquals("HomeNetwork", all.get(0).ssid);
		assertTrue(table.isConnectedSince("HomeNetwork", 60000L));
		// The SSID must not appear in plain form anywhere in the file bytes.
		assertFalse(fileText().contains("HomeNetwork"));

		table.removeBySsid("HomeNetwork");
		assertFalse(table.isConnected("HomeNetwork"));
	}

	@Test
	public void dataSpansKeepTheirBytesAndUsagesArePrunedByAge() {
		open();
		DataSpanTable spans = db.getDataSpanTable();
		DataSpan span = spans.newSpan();
		span.time = 100L;
		DataSpanBytes b = spans.newSpanBytes();
		b.name = "wlan0";
		b.startBytes = 10L;
		b.endBytes = 50L;
		span.bytes.add(b);
		ArrayList<DataSpan> list = new ArrayList<DataSpan>();
		list.add(span);
		spans.saveSpans(list);
		DataSpan read = (DataSpan) spans.getSpans().get(0);
		assertEquals(50L, (long) ((DataSpanBytes) read.bytes.get(0)).endBytes);
		spans.removeSpan(read.rowId);
		assertEquals(0, spans.getSpans().size());

		DataUsageTable usages = db.getDataUsageTable();
		ArrayList<DataUsage> samples = new ArrayList<DataUsage>();
		for (long age : new long[] { 0, 40 }) {
			DataUsage u = usages.newUsage();
			// Times are in seconds: Clock.now() divided by 1000, minus the age in days times
			// 86400. A usage 40 days back falls outside removeUsagesOlderThan(30L), and the one at
			// age 0 stays.
			u.time = Clock.now() / 1000 - age * 86400;
			u.bssid = "00:11:22:33:44:55";
			u.latitude = 37.5;
			u.longitude = -122.25;
			samples.add(u);
		}
		usages.saveUsages(samples);
		usages.removeUsagesOlderThan(30L);
		ArrayList<DataUsage> left = usages.getUsages();
		assertEquals(1, left.size());
		assertEquals("00:11:22:33:44:55", left.get(0).bssid);
		assertEquals(-122.25, left.get(0).longitude, 1e-6);
	}

	@Test
	public void diagnosticsAndFeedbacksAreQueuedAndRemoved() {
		open();
		DiagnosticsTable diagnostics = db.getDiagnosticsTable();
		diagnostics.addDiagnostic(3, "Scan", "no results");
		DiagnosticEntry d = (DiagnosticEntry) diagnostics.getDiagnostics().get(0);
		assertEquals("no results", d.message);
		diagnostics.removeDiagnostic(d.id);
		assertEquals(0, diagnostics.getDiagnostics().size());

		FeedbacksTable feedbacks = db.getFeedbacksTable();
		feedbacks.addFeedback("00:11:22:33:44:55", "Cafe", 37.5, -122.25, 7L, "Ann", "ann@example.com", 2, "Slow", "very slow");
		FeedbackEntry f = (FeedbackEntry) feedbacks.getFeedbacks().get(0);
		assertEquals(-122.25, f.longitude, 1e-6);
		assertEquals("very slow", f.message);
		feedbacks.removeFeedback(f.id);
		assertEquals(0, feedbacks.getFeedbacks().size());
	}

	@Test
	public void frequentsCountAndLocateOneRowPerBssid() throws Exception {
		open();
		FrequentsTable table = app.getFrequentsTable();
		FrequentEntry e = table.newEntry();
		e.bssid = "00:11:22:33:44:55";
		e.ssid = "Passpoint";
		e.accuracy = 50L;
		DayStats day = table.newDayStats();
		day.utcDay = 20000;
		day.count = 2L;
		e.counts.count = 2L;
		e.counts.days.add(day);
		ArrayList<FrequentEntry> list = new ArrayList<FrequentEntry>();
		list.add(e);
		table.addFrequents(list);
		// A row that fails to read is not remembered as a table without it
		table.beginWrite("test");
		// The stored counts text has "0,0,0,0" in plain form; shortening it to "0,0" makes the row
		// fail to read, so getFrequents returns nothing.
		table.getWritableDb().execSQL("UPDATE frequents SET counts=replace(counts,'0,0,0,0','0,0')");
		table.endWrite();
		table.removeFrequent("00:00:00:00:00:00");
		assertEquals(0, table.getFrequents().size());
		table.beginWrite("test");
		// Restoring the text makes the same row readable again, so the earlier failed read must
		// not have been cached as an empty table.
		table.getWritableDb().execSQL("UPDATE frequents SET counts=replace(counts,'0,0\"','0,0,0,0\"')");
		table.endWrite();
		assertEquals(1, table.getFrequents().size());

		// Seen again with a position: the stored 0,0 gives way to it
		e.latitude = 37.5;
		e.longitude = -122.25;
		e.accuracy = 80L;
		// Adding the same BSSID again updates its one row rather than adding a second.
		table.addFrequents(list);
		ArrayList<FrequentEntry> all = table.getFrequents();
		assertEquals(1, all.size());
		FrequentEntry read = all.get(0);
		// The BSSID comes back in stored, encrypted form, and decrypt gives the original.
		assertEquals("00:11:22:33:44:55", db.decrypt(read.bssid));
		assertEquals(37.5, read.latitude, 1e-6);
		assertEquals(20000, (int) ((DayStats) read.counts.days.get(0)).utcDay);
		assertFalse(fileText().contains("Passpoint"));

		table.removeFrequent("00:11:22:33:44:55");
		assertEquals(0, table.getFrequents().size());
	}

	@Test
	public void preapprovedsMatchByBssidBySsidNearAndMiss() {
		open();
		PreapprovedDao dao = app.getAddressTable();
		ArrayList<String> bssids = new ArrayList<String>();
		bssids.add("00:11:22:33:44:55");
		dao.insertOrReplace(PreapprovedDao.EDITABLE_DEFAULT, "Cafe", "1 Main St", "", false, bssids, "CafeFree", "", "", 37.5, -122.25, 0L, 100L,
				PreapprovedDao.BUY_NONE, 0L, 0L, 0L, 0L, 0f, "", 0L, 0f, "", Long.MAX_VALUE, 0L, 0L, false);

		// Matching by BSSID succeeds even with coordinates of 0.0, far from the stored
		// 37.5,-122.25.
		AddressRecord byBssid = dao.findMatch("00:11:22:33:44:55", "CafeFree", 0.0, 0.0, 100L);
		assertEquals("Cafe", byBssid.name);
		assertEquals(bssids, byBssid.bssids);
		// With no BSSID, the SSID plus position decides the match. 0.0005 degrees of latitude is
		// about 56 m, inside the 100 passed, so this is a MATCH_LOCATION; 38.5 is about 111 km
		// away and gives null.
		AddressRecord near = dao.findMatch("", "CafeFree", 37.5005, -122.25, 100L);
		assertEquals(byBssid.id, near.id);
		assertEquals(PreapprovedDao.MATCH_LOCATION, (int) near.matchType);
		assertEquals(null, dao.findMatch("", "CafeFree", 38.5, -122.25, 100L));
		assertEquals(null, dao.findMatch("66:77:88:99:aa:bb", "Other", 37.5, -122.25, 100L));
	}

	private Long addHotspot(PreapprovedDao dao, String bssid, String ssid, Long expiration) {
		ArrayList<String> bssids = new ArrayList<String>();
		bssids.add(bssid);
		return dao.insertOrReplace(PreapprovedDao.EDITABLE_DEFAULT, ssid, "", "", false, bssids, ssid, "", "", 37.5, -122.25, 0L, 100L,
				PreapprovedDao.BUY_NONE, 0L, 0L, 0L, 0L, 0f, "", 0L, 0f, "", expiration, 0L, 0L, false);
	}

	@Test
	public void preapprovedsAreRemovedByExpiryIdAndBssid() {
		PreapprovedDao dao = open().getPreapprovedDao();
		// An expiration 1000 below Clock.now() is already past, so removeExpired drops it; the
		// others expire at Long.MAX_VALUE.
		addHotspot(dao, "00:00:00:00:00:01", "Expired", Clock.now() - 1000);
		Long kept = addHotspot(dao, "00:00:00:00:00:02", "Kept", Long.MAX_VALUE);
		Long byId = addHotspot(dao, "00:00:00:00:00:03", "ById", Long.MAX_VALUE);
		addHotspot(dao, "00:00:00:00:00:04", "ByBssid", Long.MAX_VALUE);
		dao.removeExpired();
		dao.removeById(byId, false);
		dao.removeByBssid("00:00:00:00:00:04", "ByBssid", false);
		assertEquals(1, dao.getAll().size());
		assertEquals("Kept", dao.getById(kept).ssid);
		assertEquals(null, dao.findMatch("00:00:00:00:00:04", "ByBssid", 37.5, -122.25, 100L));
	}

	@Test
	public void upgradeFrom90EncryptsAndEncodesStoredFrequents() {
		// A version 90 layout with a plain BSSID and SSID, coordinates as integers in millionths
		// of a degree (37500000 is 37.5), and counts as JSON whose "cnt" of 3 must come back as
		// the count.
		oldFile(90, "CREATE TABLE frequents(id INTEGER PRIMARY KEY, bssid TEXT, ssid TEXT, latitude INTEGER, longitude INTEGER, accuracy INTEGER, security TEXT, rssi INTEGER, channel INTEGER, counts TEXT, state INTEGER, time INTEGER)",
				"INSERT INTO frequents(bssid,ssid,latitude,longitude,accuracy,security,rssi,channel,counts,state,time) VALUES('00:11:22:33:44:55','Passpoint',37500000,-122250000,50,'',-60,6,'{\"cnt\":3,\"days\":[]}',0,0)",
				"CREATE TABLE preapproveds(id INTEGER PRIMARY KEY, presharedkey TEXT, captive TEXT)",
				"CREATE TABLE diagnostics(id INTEGER PRIMARY KEY, category INTEGER, subject TEXT, message TEXT, time INTEGER)");
		// Opening the helper upgrades the file from version 90 before the rows are read.
		ArrayList<FrequentEntry> all = open().getFrequentsTable().getFrequents();
		assertEquals(1, all.size());
		assertNotEquals("00:11:22:33:44:55", all.get(0).bssid);
		assertEquals("00:11:22:33:44:55", db.decrypt(all.get(0).bssid));
		assertEquals("Passpoint", db.decrypt(all.get(0).ssid));
		assertEquals(-122.25, all.get(0).longitude, 1e-6);
		assertEquals(3L, (long) all.get(0).counts.count);
	}

	@Test
	public void upgradeFrom96WithAStoredKeyLeavesPreapprovedValuesReadable() throws Exception {
		String key = "0123456789abcdef";
		// The database key is stored encrypted in preferences under "DatabaseKey"; the preshared
		// key below is encrypted with it, while the captive data is plain.
		app.getPreferences().putString("DatabaseKey", CipherUtil.encrypt(key));
		app.getPreferences().commit();
		// the key as the app stored it with the database key, the portal data plain
		oldFile(96, "CREATE TABLE preapproveds(id INTEGER PRIMARY KEY, editable INTEGER, name TEXT, address TEXT, geocode TEXT, fixed INTEGER, ssid TEXT, presharedkey TEXT, captive TEXT, latitude INTEGER, longitude INTEGER, accuracy INTEGER, range INTEGER, display INTEGER, visitedid INTEGER, maxseconds INTEGER, maxbytes INTEGER, buypolicy INTEGER, buyprice REAL, buytag TEXT, sellpolicy INTEGER, sellprice REAL, selltag TEXT, expiration INTEGER, time INTEGER, updated INTEGER, objectid INTEGER)",
				"CREATE TABLE preapprovedbssids(id INTEGER PRIMARY KEY, preapprovedid INTEGER, bssid TEXT)",
				"CREATE TABLE diagnostics(id INTEGER PRIMARY KEY, category INTEGER, subject TEXT, message TEXT, time INTEGER)",
				"INSERT INTO preapproveds(id,ssid,presharedkey,captive) VALUES(1,'Lobby','" + CipherUtil.encrypt(key, "secret") + "','accept=1')");
		// After the upgrade from 96, both columns must decrypt through the helper: the preshared
		// key to its original value and the captive data to "accept=1".
		AddressRecord hotspot = open().getPreapprovedDao().getById(1L);
		assertEquals("secret", db.decrypt(hotspot.presharedKey));
		assertEquals("accept=1", db.decrypt(hotspot.captive));
	}

	@Test
	public void failedCreateIsRecoveredWithAFreshDatabase() {
		// At version 0 the helper creates the schema, and a view already named connecteds makes
		// creating that table fail; the helper must still end up with a working connecteds table.
		oldFile(0, "CREATE VIEW connecteds AS SELECT 1 AS id, 'x' AS ssid, 0 AS time WHERE 0");
		open();
		// Idling the main looper runs any work posted during the recovery before the table is
		// used.
		shadowOf(Looper.getMainLooper()).idle();
		db.getConnectedTable().addConnected("HomeNetwork");
		ArrayList<ConnectedEntry> all = db.getConnectedTable().getConnecteds();
		assertEquals(1, all.size());
		assertEquals("HomeNetwork", all.get(0).ssid);
	}

	@Test
	public void settingsOutliveTheProcessAndHideEncryptedValues() throws Exception {
		SettingsTable settings = open().getSettingsTable();
		// The true flag stores the value encrypted, and it must not appear in the file bytes.
		settings.putString("XMacAddress", "02:00:00:aa:bb:cc", true);
		settings.putBoolean("AllowFrequents", true);
		settings.save();
		assertFalse(fileText().contains("02:00:00:aa:bb:cc"));

		// Running tearDown and setUp closes the helper and drops the singleton, so the values
		// below are read back from the file as after a process restart.
		tearDown();
		setUp();
		settings = open().getSettingsTable();
		assertEquals("02:00:00:aa:bb:cc", settings.getString("XMacAddress", "", true));
		assertTrue(settings.getBoolean("AllowFrequents", false));
	}
}
