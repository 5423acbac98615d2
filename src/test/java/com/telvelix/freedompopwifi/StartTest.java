/*
 * Tests the app's start through SpotWiFi, as Android launches it from the launcher intent. Shared
 * helpers launch the activity and idle the main looper, preset the state left by accepted terms,
 * find a showing dialog by one of its views, read a text view, and fake a location with a geocoded
 * street. The tests cover the terms dialog, a boot broadcast, the permission request, the
 * registration and phone prompts chosen by config, the radio config, the headless start mode and
 * the home screen. tearDown resumes suspended work and releases the AppContext singleton and its
 * database, so state set by one test does not reach the next.
 */
package com.telvelix.freedompopwifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** The program's start as Android runs it: the launcher intent opens SpotWiFi. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Builds the app's own launcher intent and adds the launchMode extra only when it is nonzero,
	 * so 0 is a plain user start. setup() takes the activity through create, start and resume, and
	 * idling the main looper then runs posted work such as showing dialogs.
	 */
	static SpotWiFi launch(int launchMode) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (launchMode != 0)
			intent.putExtra("launchMode", launchMode);
		SpotWiFi activity = Robolectric.buildActivity(SpotWiFi.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The app as a user left it after accepting the terms and giving a phone number. */
	static AppContext accepted() throws Exception {
		AppContext app = AppContext.initialize(RuntimeEnvironment.getApplication());
		// The stored checksum of the current terms text marks them as accepted. Any change to the
		// text gives a different checksum, which brings the dialog back.
		app.getPreferences().putLong("FirstTimeAcceptedTermsCheckSum", ParseUtils.checksum(app.getConfig().getText(R.raw.terms)));
		app.getPreferences().putBoolean("FirstTimePhoneNumber", true);
		app.getPreferences().commit();
		return app;
	}

	/** The singleton and the suspension outlive a test; each test starts afresh. */
	@After
	public void tearDown() throws Exception {
		BxService.resumeWork();
		AppContext app = AppContext.getInstance();
		app.release();
		app.getDatabaseHelper().close();
	}

	/**
	 * Returns the latest dialog only if it is showing and contains the given view, so a test can
	 * tell which prompt is up; otherwise it returns null.
	 */
	static Dialog shownDialog(int viewId) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && d.findViewById(viewId) != null ? d : null;
	}

	/** A fix of now at latitude,-105.0 (20 m), whose street the app's geocoder answers. */
	static void placeAt(AppContext app, double latitude, String street) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(-105.0);
		fix.setAccuracy(20f);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// The tracker's private geocoder is swapped by reflection for a fresh Geocoder, whose
		// shadow then answers every lookup with one address whose first line is `street`.
		Field g = LocationTracker.class.getDeclaredField("geocoder");
		g.setAccessible(true);
		g.set(app.getLocation(), new Geocoder(context));
		Address address = new Address(Locale.US);
		address.setAddressLine(0, street);
		shadowOf((Geocoder) g.get(app.getLocation())).setFromLocation(Arrays.asList(address));
	}

	static String text(SpotWiFi a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void termsOnFirstStartUntilAcceptedAndAgainWhenTheyChange() {
		SpotWiFi first = launch(0);
		assertEquals("Stopped", text(first, R.id.home_status));
		assertTrue(SpotWiFi.app.getFeatures().isEnabled(44));
		Dialog terms = shownDialog(R.id.terms_text);
		assertNotNull(terms);
		String shown = ((TextView) terms.findViewById(R.id.terms_text)).getText().toString();
		assertTrue(shown.startsWith("Terms of use"));
		terms.findViewById(R.id.terms_accept).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting stores the checksum of exactly the text that was shown.
		assertEquals(ParseUtils.checksum(shown), SpotWiFi.app.getPreferences().getLong("FirstTimeAcceptedTermsCheckSum", 0L));
		assertEquals(BxLibrary.StartState.MONITORING, SpotWiFi.bxLibrary.getStartState());

		// A second launch after acceptance shows no terms dialog.
		launch(0);
		assertNull(shownDialog(R.id.terms_text));

		// terms accepted in an earlier wording
		SpotWiFi.app.getPreferences().putLong("FirstTimeAcceptedTermsCheckSum", ParseUtils.checksum(shown + " "));
		SpotWiFi.app.getPreferences().commit();
		launch(0);
		assertNotNull(shownDialog(R.id.terms_text));
	}

	@Test
	public void bootBeforeTheTermsAreAcceptedLeavesTheServiceStopped() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		launch(0);
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Waits up to 100 rounds of 50 ms, 5 s in all, until the receiver's pending-intent field
		// is null, and only then checks that no service was started.
		for (int i = 0; i < 100 && BxReceiver._pendingIntents != null; i++)
			Thread.sleep(50);
		assertNull(shadowOf(context).getNextStartedService());
	}

	@Test
	public void acceptingTheTermsAsksForLocationAndPhonePermissions() throws Exception {
		// an earlier test's request holds the next one back for a minute
		Field ticks = BxPermissions.class.getDeclaredField("_requestTicks");
		ticks.setAccessible(true);
		// Setting the static tick count to 0 through reflection clears the one-minute hold.
		ticks.set(null, 0L);
		SpotWiFi activity = launch(0);
		shownDialog(R.id.terms_text).findViewById(R.id.terms_accept).performClick();
		// The positive button of the alert shown after accepting has to be pressed before the
		// system permission request is made.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The request must name exactly these three permissions, in this order.
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void requiredUserNameAndPhoneNumberKeepTheirPromptOpenWhenEmpty() throws Exception {
		AppContext app = accepted();
		// Both prompts are set to required; pressing OK with empty fields must leave the dialog
		// open.
		app.getSettings().putString("config_allow_registration", "required");
		app.getSettings().putString("config_allow_phone_number", "required");
		app.getSettings().save();
		launch(0);
		Dialog registration = shownDialog(R.id.registration_user);
		registration.findViewById(R.id.registration_ok).performClick();
		assertTrue(registration.isShowing());

		// With the flag cleared and no number stored, the next launch shows the phone prompt.
		app.getPreferences().putBoolean("FirstTimePhoneNumber", false);
		app.getPreferences().commit();
		launch(0);
		Dialog phone = shownDialog(R.id.phone_number);
		phone.findViewById(R.id.phone_number_ok).performClick();
		assertTrue(phone.isShowing());
	}

	@Test
	public void phonePromptAndRegistrationByConfig() throws Exception {
		AppContext app = accepted();
		app.getPreferences().putBoolean("FirstTimePhoneNumber", false);
		app.getPreferences().commit();
		// A number stored through the library keeps the phone prompt away under the default
		// config.
		new BxLibrary(RuntimeEnvironment.getApplication(), "token", false).setPhoneNumber("5550100");
		launch(0);
		assertNull(shownDialog(R.id.phone_number));

		// "always" shows the prompt even though a number is stored, and OK saves the new number.
		app.getSettings().putString("config_allow_phone_number", "always");
		app.getSettings().save();
		launch(0);
		Dialog phone = shownDialog(R.id.phone_number);
		((EditText) phone.findViewById(R.id.phone_number)).setText("5550199");
		phone.findViewById(R.id.phone_number_ok).performClick();
		assertEquals("5550199", SpotWiFi.bxLibrary.getPhoneNumber());
		assertNull(shownDialog(R.id.phone_number));

		// "login" shows the same registration dialog titled "Log in"; a saved user name keeps it
		// away on the next launch.
		app.getSettings().putString("config_allow_registration", "login");
		app.getSettings().save();
		launch(0);
		Dialog login = shownDialog(R.id.registration_user);
		assertEquals("Log in", ((TextView) login.findViewById(R.id.registration_title)).getText().toString());
		((EditText) login.findViewById(R.id.registration_user)).setText("ann");
		((EditText) login.findViewById(R.id.registration_password)).setText("secret");
		login.findViewById(R.id.registration_ok).performClick();
		assertEquals("ann", app.getSettings().getString("bx_username", ""));
		launch(0);
		assertNull(shownDialog(R.id.registration_user));
	}

	@Test
	public void configTurnsRadioManagementOffForTheRadioManager() {
		AppContext app = AppContext.initialize(RuntimeEnvironment.getApplication());
		// The string "false" for radio management must switch auto mode off once the activity has
		// started.
		app.getSettings().putString("config_enable_radio_management", "false");
		launch(0);
		assertFalse(app.getSettings().isAutoMode());
	}

	@Test
	public void headlessStartRestartsAStartedLibraryAndFinishes() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		// launchMode 1 finishes the activity at once and, before the library has been started,
		// starts no service.
		SpotWiFi headless = launch(1);
		assertTrue(headless.isFinishing());
		assertNull(shadowOf(context).getNextStartedService());

		accepted();
		new BxLibrary(context, "token", false).start();
		// Clearing the record leaves only the service started by the headless launch below for the
		// next assertion.
		shadowOf(context).clearStartedServices();
		headless = launch(1);
		assertTrue(headless.isFinishing());
		assertEquals(BxService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void homeShowsTheStatusAndTheConnectedHotspotsAddress() throws Exception {
		AppContext app = accepted();
		Context context = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Cafe");
		shadowOf(info).setBSSID("00:11:22:33:44:01");
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		placeAt(app, 40.0, "1 Main Street");
		// The preapproved entry has the connected BSSID and the fix's coordinates, so the home
		// screen can match the hotspot and show its area.
		app.getAddressTable().addPreapproved(0, "Cafe", "", "", false, "00:11:22:33:44:01", "Cafe", "", "", 40.0, -105.0, 20L, 100L, 0, 0L, 0L, 0L, 0L, 0f, "", 0L, 0f, "", 0L, 0L, 0L, false);

		SpotWiFi home = launch(0);
		assertEquals("Stopped", text(home, R.id.home_status));
		assertEquals("Cafe", text(home, R.id.home_ssid));
		// The address arrives after the launch returns, so the test polls for up to 100 rounds of
		// 50 ms and idles the main looper each time so the update can reach the view.
		for (int i = 0; i < 100 && !text(home, R.id.home_address).equals("1 Main Street"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("1 Main Street", text(home, R.id.home_address));
		assertEquals("1 Main Street", app.getAddressTable().getCurrentArea().address);

		// Suspending for 60 s and running the library callbacks must change the shown status to
		// "Suspended"; tearDown undoes the suspension.
		BxService.suspendWork(60000L);
		BxLibrary.checkCallbacks();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Suspended", text(home, R.id.home_status));
	}
}
