package com.telvelix.freedompopwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
		db = app.getDatabaseHelper();
	}

	/** The singleton and the helper's static connection outlive a test; each test starts afresh. */
	@After
	public void tearDown() throws Exception {
		db.dispose();
		Field f = AppContext.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** The database file and its write-ahead log, as bytes in one string. */
	private String fileText() throws Exception {
		java.io.File path = RuntimeEnvironment.getApplication().getDatabasePath("BxDatabase");
		java.io.File wal = new java.io.File(path.getPath() + "-wal");
		String text = new String(Files.readAllBytes(path.toPath()), "ISO-8859-1");
		return wal.exists() ? text + new String(Files.readAllBytes(wal.toPath()), "ISO-8859-1") : text;
	}

	@Test
	public void connectedSsidsAreStoredHiddenAndRemoved() throws Exception {
		ConnectedTable table = db.getLogsTable();
		table.addConnected("HomeNetwork");
		table.addConnected("homenetwork");
		ArrayList<ConnectedEntry> all = table.getConnecteds();
		assertEquals(1, all.size());
		assertEquals("HomeNetwork", all.get(0).ssid);
		assertTrue(table.isConnectedSince("HomeNetwork", 60000L));
		assertFalse(fileText().contains("HomeNetwork"));

		table.removeBySsid("HomeNetwork");
		assertFalse(table.isConnected("HomeNetwork"));
	}
}
