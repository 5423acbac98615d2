/*
 * Drives the hotspot editor through the UI the way a user reaches it. listed stores one
 * user-editable preapproved hotspot through the address table, launches the app and opens the
 * hotspot list. openEditor goes on through the row's action button, the options popup and the Edit
 * menu entry. Tests type into the editor's fields by resource id and save. They then check the
 * stored AddressRecord, the list row or detail page, toasts, and the WifiManager configuration
 * built when the hotspot is joined. tearDown reuses StartTest's teardown so each test starts
 * without a singleton.
 */
package com.telvelix.freedompopwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowScanResult.newInstance;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

/** The hotspot editor as a user reaches it: Lists tab, a hotspot's row button or detail page, Options, Edit. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	@After
	public void tearDown() throws Exception {
		new StartTest().tearDown();
	}

	static AddressRecord stored(AppContext app) {
		// Takes the first record in the table; every test stores exactly one hotspot, so that
		// record is the edited one, and an empty table would throw NoSuchElementException.
		return (AddressRecord) app.getAddressTable().getAll().values().iterator().next();
	}

	/** Launches the app with one stored hotspot, on the hotspot list. */
	static SpotWiFi listed(String address, String key) throws Exception {
		AppContext app = StartTest.accepted();
		// The key is passed here in plain text, while tests read presharedKey back through
		// decodeString, so the table holds it in encoded form.
		app.getAddressTable().addPreapproved(PreapprovedDao.EDITABLE_USER, "cafe", address, "", false, "", "CafeNet", key, "", 40.0, -74.0, 20L, 0L, 0, 0L, 0L, 0L, 0L, 0f, "", 0L, 0f, "", 0L, 0L, 0L, false);
		SpotWiFi a = StartTest.launch(0);
		a.findViewById(R.id.tab_list).performClick();
		a.findViewById(R.id.list_hotspots).performClick();
		return a;
	}

	/** Launches the app with one stored hotspot and opens its editor from its options. */
	static SpotWiFi openEditor(String address, String key) throws Exception {
		SpotWiFi a = listed(address, key);
		ListView list = (ListView) a.findViewById(R.id.hotspot_list);
		// getView with a null convertView inflates a fresh row bound to position 0; tapping its
		// action button opens a.popup.
		list.getAdapter().getView(0, null, list).findViewById(R.id.row_action).performClick();
		a.popup.getContentView().findViewById(R.id.popup_options).performClick();
		pick(a, R.string.hotspot_edit);
		// Runs posted main-thread work so the editor is shown before editorView is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(a.editorView);
		return a;
	}

	/** Taps the entry of the popup menu shown last that reads the string label. */
	static void pick(SpotWiFi a, int label) {
		ListView menu = (ListView) a.menu.getContentView();
		for (int i = 0; i < menu.getCount(); i++) {
			// Compares each entry's text with the localized label; with no break, every matching
			// entry is tapped, and with no match nothing happens and no error is raised.
			if (menu.getItemAtPosition(i).toString().equals(a.getString(label))) {
				menu.performItemClick(null, i, i);
			}
		}
	}

	static void type(SpotWiFi a, int id, String text) {
		EditText field = (EditText) a.findViewById(id);
		field.requestFocus();
		field.setText(text);
	}

	@Test
	public void savingANewNameAndPasswordStoresThemAndTheListShowsTheName() throws Exception {
		SpotWiFi a = openEditor("1 Main Street", "oldsecret");
		// The name field starts with the stored name "cafe".
		assertEquals("cafe", ((TextView) a.findViewById(0x7f0700d0)).getText().toString());
		type(a, 0x7f0700d0, "Corner Cafe");
		type(a, 0x7f0700da, "newsecret1");
		a.findViewById(R.id.editor_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A null editorView means the editor closed after a valid save.
		assertNull(a.editorView);
		AddressRecord r = stored(AppContext.getInstance());
		assertEquals("Corner Cafe", r.name);
		assertEquals("1 Main Street", r.address);
		assertEquals("newsecret1", AppContext.getInstance().getAddressTable().decodeString(r.presharedKey));
		ListView list = (ListView) a.findViewById(R.id.hotspot_list);
		assertEquals("Corner Cafe", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void afterAnEditFromTheDetailPageItShowsTheNewNameAndConnectsWithTheNewKey() throws Exception {
		WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(manager).setScanResults(Arrays.asList(ShadowScanResult.newInstance("CafeNet", "00:11:22:33:44:05", "[WPA2-PSK-CCMP][ESS]", -50, 2437)));
		// Marks the faked scan results as just received so the app uses them.
		WifiHelper.setCacheTimestamp(Clock.now());
		SpotWiFi a = listed("1 Main Street", "oldsecret");
		((ListView) a.findViewById(R.id.hotspot_list)).performItemClick(null, 0, 0);
		a.findViewById(R.id.detail_options).performClick();
		pick(a, R.string.hotspot_edit);
		type(a, 0x7f0700d0, "Corner Cafe");
		type(a, 0x7f0700da, "newsecret1");
		a.findViewById(R.id.editor_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Corner Cafe", ((TextView) a.findViewById(R.id.detail_name)).getText().toString());
		a.findViewById(R.id.detail_connect).performClick();
		// WifiManager keeps a passphrase wrapped in double quotes, so the new key "newsecret1"
		// appears as "\"newsecret1\"".
		assertEquals("\"newsecret1\"", manager.getConfiguredNetworks().get(0).preSharedKey);
	}

	@Test
	public void aPasswordOfFiveCharactersIsRefusedAndNothingSaved() throws Exception {
		SpotWiFi a = openEditor("1 Main Street", "oldsecret");
		type(a, 0x7f0700d0, "Corner Cafe");
		// "short" has five characters; the save is refused with a toast and the editor stays open.
		type(a, 0x7f0700da, "short");
		a.findViewById(R.id.editor_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(0x7f0601aa), ShadowToast.getTextOfLatestToast());
		assertNotNull(a.editorView);
		// Even the new name typed before the refused save is not stored.
		assertEquals("cafe", stored(AppContext.getInstance()).name);
	}

	@Test
	public void aBlankAddressIsFilledFromTheGeocoder() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.0);
		fix.setLongitude(-74.0);
		fix.setAccuracy(20f);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		SpotWiFi a = openEditor("", "oldsecret");
		// The tracker's private geocoder is replaced by reflection with a platform Geocoder whose
		// shadow answers with a primed address; this happens after openEditor, once the app has
		// created the tracker.
		Field g = LocationTracker.class.getDeclaredField("geocoder");
		g.setAccessible(true);
		g.set(AppContext.getInstance().getLocation(), new Geocoder(context));
		Address street = new Address(Locale.US);
		street.setAddressLine(0, "2 Harbour Road");
		shadowOf((Geocoder) g.get(AppContext.getInstance().getLocation())).setFromLocation(Arrays.asList(street));
		a.findViewById(R.id.editor_save).performClick();
		// Polls for up to 100 rounds of 50 ms (5 s) because the address only arrives once the
		// lookup's result is delivered, not within the click.
		for (int i = 0; i < 100 && !stored(AppContext.getInstance()).address.equals("2 Harbour Road"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("2 Harbour Road", stored(AppContext.getInstance()).address);
		// Filling in the address leaves the stored key untouched.
		assertEquals("oldsecret", AppContext.getInstance().getAddressTable().decodeString(stored(AppContext.getInstance()).presharedKey));
	}

	@Test
	public void an8021xHotspotKeepsTheChosenMethodsAndCredentialsPackedInItsKey() throws Exception {
		CredentialCodec codec = new CredentialCodec();
		// A key built by the codec makes the editor show its enterprise section instead of a plain
		// password.
		SpotWiFi a = openEditor("1 Main Street", codec.encode("bob", "oldsecret", "PEAP", "GTC", ""));
		assertEquals(View.VISIBLE, a.findViewById(R.id.editor_enterprise).getVisibility());
		a.findViewById(0x7f0700d3).performClick();
		pick(a, R.string.eap_ttls);
		a.findViewById(0x7f0700d5).performClick();
		pick(a, R.string.auth_none);
		type(a, 0x7f0700d7, "alice");
		type(a, 0x7f0700d9, "corp.example");
		type(a, 0x7f0700da, "pw");
		a.findViewById(R.id.editor_show_password).performClick();
		// Checks the password field's input type after the show-password toggle.
		assertEquals(0x91, ((EditText) a.findViewById(0x7f0700da)).getInputType());
		a.findViewById(R.id.editor_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String key = AppContext.getInstance().getAddressTable().decodeString(stored(AppContext.getInstance()).presharedKey);
		// The stored key is tab-separated with an empty first field: method TTLS, an empty phase-2
		// field for the none choice, then identity, realm and password.
		assertEquals("\tTTLS\t\talice\tcorp.example\tpw", key);
	}

	@Test
	public void an8021xHotspotJoinsFromTheListAndItsEditorShowsAndKeepsItsCredentials() throws Exception {
		WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(manager).setScanResults(Arrays.asList(newInstance("CafeNet", "00:11:22:33:44:05", "[WPA2-EAP-CCMP][ESS]", -50, 2437)));
		// Key fields are percent and plus encoded: "%40" reads as "@" and "+" as a space, so the
		// editor shows "bob@corp" and "p@ss word".
		SpotWiFi a = openEditor("1 Main Street", "\tTTLS\tMSCHAPV2\tbob%40corp\tcorp.example\tp%40ss+word");
		assertEquals("TTLS MSCHAPV2 bob@corp corp.example p@ss word", StartTest.text(a, 0x7f0700d3) + " " + StartTest.text(a, 0x7f0700d5) + " "
				+ StartTest.text(a, 0x7f0700d7) + " " + StartTest.text(a, 0x7f0700d9) + " " + StartTest.text(a, 0x7f0700da));
		type(a, 0x7f0700d0, "Corner Cafe");
		a.findViewById(R.id.editor_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) a.findViewById(R.id.hotspot_list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Corner Cafe", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		row.findViewById(R.id.row_action).performClick();
		a.popup.getContentView().findViewById(R.id.popup_connect).performClick();
		// Joining from the row's popup builds an enterprise configuration from the decoded fields
		// kept through the rename.
		WifiEnterpriseConfig ec = manager.getConfiguredNetworks().get(0).enterpriseConfig;
		assertEquals(WifiEnterpriseConfig.Eap.TTLS, ec.getEapMethod());
		assertEquals(WifiEnterpriseConfig.Phase2.MSCHAPV2, ec.getPhase2Method());
		assertEquals("bob@corp corp.example p@ss word", ec.getIdentity() + " " + ec.getRealm() + " " + ec.getPassword());
	}
}
