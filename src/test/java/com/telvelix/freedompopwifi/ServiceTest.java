/*
 * Exercises the background service and the broadcasts around it through Android's own entry
 * points. Robolectric shadows stand in for the activity manager, wifi, notifications and
 * permissions. setServiceRunning fixes what the running-services list reports. waitFor pumps the
 * main looper while it polls a condition, so work done on the service's thread can surface.
 * Listeners added to WifiEventDispatcher record which events arrive, and tearDown releases the
 * shared app context after each test.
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
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** The background service, its broadcasts and the permissions prompt, from Android's entry points. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private Application context;
	private AppContext app;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// getInstance rather than initialize; the same object is released in tearDown.
		app = AppContext.getInstance(context);
	}

	@After
	public void tearDown() {
		app.release();
	}

	/** Sets what Android's running-services list says about BxService. */
	private void setServiceRunning(boolean running) {
		// When not running, the list is set to empty, which also clears any entry left by an
		// earlier call.
		List<ActivityManager.RunningServiceInfo> services = new ArrayList<ActivityManager.RunningServiceInfo>();
		if (running) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.process = context.getPackageName();
			info.service = new ComponentName(context, BxService.class);
			services.add(info);
		}
		// Replaces the whole running-services list of the shadowed activity manager.
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
	}

	private static boolean waitFor(Callable<Boolean> done) throws Exception {
		// Checks the condition first, then idles and sleeps 50 ms per round until it holds or 9 s
		// have passed. The final call decides the result, so a condition met right at the deadline
		// still passes.
		for (long end = System.currentTimeMillis() + 9000; !done.call() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return done.call();
	}

	private String nextStarted() {
		// Each call consumes one queued start intent and returns its class name, or null when the
		// queue is empty.
		Intent intent = shadowOf(context).getNextStartedService();
		return intent != null ? intent.getComponent().getClassName() : null;
	}

	@Test
	public void serviceWorkLoopShowsQueuedEventsAndStops() throws Exception {
		// A copy-on-write list, because the listener may run on the service's work thread while
		// the test thread reads.
		final List<Integer> shown = new CopyOnWriteArrayList<Integer>();
		WifiEventDispatcher.addListener(new WifiEventAdapter() {
			@Override
			public void onShowNotification(Integer id, Integer level, String message) {
				shown.add(id);
			}
		});
		// Two events are queued before the service starts; the loop is expected to show the
		// APPROVED one and not the MINIMAL one.
		app.getEventLogger().logEvent(18002, "Cafe", NotificationLevel.APPROVED);
		app.getEventLogger().logEvent(18026, "", NotificationLevel.MINIMAL);

		BxService.startService(context);
		Intent start = shadowOf(context).getNextStartedService();
		assertEquals(BxService.class.getName(), start.getComponent().getClassName());
		ServiceController<BxService> service = Robolectric.buildService(BxService.class, start).create().startCommand(0, 1);
		assertTrue(waitFor(() -> shown.contains(18002)));
		assertFalse(shown.contains(18026));
		// After the loop, the notification queue holds nothing, so both queued events were
		// consumed, including the one not shown.
		assertNull(app.getNotifications().next());

		BxService.stopService(context);
		assertEquals(BxService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		// Destroying the service clears its work thread reference.
		assertNull(service.get()._workThread);
	}

	@Test
	public void stopBroadcastSuspendsAndStopsStartResumesAndBootStarts() throws Exception {
		setServiceRunning(true);
		// The stop action is the package name plus ".STOP_SERVICE"; the running list says the
		// service is up, so a stop is expected.
		context.sendBroadcast(new Intent(context.getPackageName() + ".STOP_SERVICE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.isServiceEnabled());
		// The suspension runs until Long.MAX_VALUE, which means it has no end time.
		assertEquals(Long.MAX_VALUE, (long) app.getTimers().getSuspendUntil());
		assertEquals(BxService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());

		// The list reports no service before the start broadcast, and a start of BxService then
		// follows.
		setServiceRunning(false);
		context.sendBroadcast(new Intent(context.getPackageName() + ".START_SERVICE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.isServiceEnabled());
		assertFalse(app.getTimers().isSuspended());
		assertEquals(BxService.class.getName(), nextStarted());

		new BxLibrary(context, "token", false).start();
		// The starts queued by the library are cleared, so the start seen after the boot broadcast
		// comes from the boot receiver.
		shadowOf(context).clearStartedServices();
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The boot start is seen only after waiting, so waitFor pumps the looper until it appears.
		assertTrue(waitFor(() -> shadowOf(context).peekNextStartedService() != null));
		assertEquals(BxService.class.getName(), nextStarted());
	}

	@Test
	public void libraryStartEndsTheSuspensionOfAStopBroadcast() throws Exception {
		setServiceRunning(true);
		BxLibrary library = new BxLibrary(context, "token", true);
		final List<String> events = new CopyOnWriteArrayList<String>();
		WifiEventDispatcher.addListener(new WifiEventAdapter() {
			@Override
			public void onControlSuspended() {
				events.add("suspended");
			}

			@Override
			public void onControlResumed() {
				events.add("resumed");
			}

			@Override
			public void onScreenOn() {
				events.add("on");
			}
		});
		context.sendBroadcast(new Intent(context.getPackageName() + ".STOP_SERVICE"));
		shadowOf(Looper.getMainLooper()).idle();
		// The stop broadcast alone puts the library into SUSPENDED.
		assertEquals(BxLibrary.Status.SUSPENDED, library.getStatus());

		library.start();
		assertEquals(BxLibrary.Status.RUNNING, library.getStatus());
		// Starting the library ends the suspension, and listeners hear suspended and then resumed,
		// in that order.
		assertEquals(Arrays.asList("suspended", "resumed"), events);
		// The service is only created, not started, and a screen-on broadcast still reaches the
		// listener.
		ServiceController<BxService> service = Robolectric.buildService(BxService.class).create();
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(waitFor(() -> events.contains("on")));
		service.destroy();
	}

	@Test
	public void screenOnReachesListeners() throws Exception {
		final List<String> events = new CopyOnWriteArrayList<String>();
		WifiEventDispatcher.addListener(new WifiEventAdapter() {
			@Override
			public void onScreenOn() {
				events.add("on");
			}
		});
		setServiceRunning(true);
		ServiceController<BxService> service = Robolectric.buildService(BxService.class).create();
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(waitFor(() -> events.contains("on")));
		service.destroy();
	}

	@Test
	public void homeStatusFollowsTheServiceStartingAndStopping() {
		SpotWiFi home = StartTest.launch(0);
		// Accepting the terms queues the service start that is taken below to build the service.
		StartTest.shownDialog(R.id.terms_text).findViewById(R.id.terms_accept).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		setServiceRunning(true);
		ServiceController<BxService> service = Robolectric.buildService(BxService.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The home status reads "Running" while the list reports the service and it has started.
		// It reads "Stopped" once the list is cleared and the service is destroyed.
		assertEquals("Running", StartTest.text(home, R.id.home_status));
		setServiceRunning(false);
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Stopped", StartTest.text(home, R.id.home_status));
	}

	@Test
	public void wifiLostClearsTheHomeCardAndPauseAndResumeAreTold() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Cafe");
		shadowOf(info).setBSSID("00:11:22:33:44:01");
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		ActivityController<SpotWiFi> launched = Robolectric.buildActivity(SpotWiFi.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// A COMPLETED supplicant state makes the home card show the ssid at launch.
		assertEquals("Cafe", StartTest.text(launched.get(), R.id.home_ssid));
		setServiceRunning(true);
		ServiceController<BxService> service = Robolectric.buildService(BxService.class).create();
		// Only the state changes; the network-state broadcast is what makes the running service
		// push "Not connected" to the card.
		shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
		context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		assertTrue(waitFor(() -> StartTest.text(launched.get(), R.id.home_ssid).equals("Not connected")));

		final List<String> events = new CopyOnWriteArrayList<String>();
		WifiEventDispatcher.addListener(new WifiEventAdapter() {
			@Override
			public void onAppPaused() {
				events.add("paused");
			}

			@Override
			public void onAppResumed() {
				events.add("resumed");
			}
		});
		// Pausing and then resuming the activity must reach listeners as paused and resumed, in
		// that order.
		launched.pause().resume();
		assertEquals("[paused, resumed]", events.toString());
		service.destroy();
	}

	@Test
	public void serviceLoopPostsShownNotificationsAndCancelsNamedOnes() throws Exception {
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		app.getEventLogger().logEvent(18002, "Cafe", NotificationLevel.APPROVED);

		ServiceController<BxService> service = Robolectric.buildService(BxService.class).create();
		// a notification shown in the last 3 s (an earlier test's) holds the next ones back
		assertTrue(waitFor(() -> {
			// doWork is called directly on the test thread, once for each waitFor round, until the
			// notification is posted.
			service.get().doWork();
			return shadowOf(notifications).getNotification(18002) != null;
		}));
		// The notification's text is the message that was logged with the event.
		assertEquals("Cafe", shadowOf(notifications).getNotification(18002).extras.getString(Notification.EXTRA_TEXT));
		// as the frequents check ends its offer
		WifiEventDispatcher.dispatchCancelNotification(18002, NotificationLevel.DEFAULT);
		assertNull(shadowOf(notifications).getNotification(18002));
		service.destroy();
	}

	@Test
	public void receiverRemovesTheManagedApprovedNetworkWhileServiceIsNotRunning() {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration config = new WifiConfiguration();
		// The configured SSID carries the quotes Android puts around plain names, while the stored
		// preference holds it without quotes.
		config.SSID = "\"Cafe\"";
		wifi.addNetwork(config);
		// These preferences record an approved network named Cafe as created and managed; no
		// running service is reported.
		context.getSharedPreferences(context.getPackageName(), 0).edit().putLong("ReceiverStartTicks", System.currentTimeMillis())
				.putString("ApprovedSSID", "Cafe").putBoolean("ApprovedCreated", true).putBoolean("ApprovedManaged", true)
				.putLong("ApprovedTicks", 5L).commit();

		context.sendBroadcast(new Intent("com.bandwidthx.ACTION_RECEIVED"));
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast's receiver removes that network and also turns wifi off.
		assertTrue(wifi.getConfiguredNetworks().isEmpty());
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void permissionsReminderIsPostedUntilGrantedAndPromptAsksForThem() {
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		BxService.startService(context);
		// Without the permissions, starting the service posts the reminder notification.
		assertNotNull(shadowOf(notifications).getNotification(18040));

		BxPermissions permissions = Robolectric.buildActivity(BxPermissions.class).create().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The prompt's positive button requests fine location, coarse location and phone state
		// together, in this order, and then finishes the activity.
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE },
				shadowOf(permissions).getLastRequestedPermission().requestedPermissions);
		assertTrue(permissions.isFinishing());

		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE);
		BxService.startService(context);
		// Once all three permissions are granted, starting again leaves no reminder posted.
		assertNull(shadowOf(notifications).getNotification(18040));
	}
}
