/*
 * Tests how the app reacts to server sync, push messages and motion updates, each delivered
 * through the component Android would call. A push is run through GCMIntentService by starting it
 * and idling its private worker looper. A broadcast from another package makes the app sync with a
 * stub server, whose data carries an action that removes stored frequents. Activity updates are
 * passed straight to BxActivityService.onHandleIntent. setUp takes the AppContext singleton, and
 * tearDown releases it.
 */
package com.telvelix.freedompopwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Server sync, push messages and motion updates, each from the component Android calls. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private Application context;
	private AppContext app;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		app = AppContext.getInstance(context);
	}

	@After
	public void tearDown() {
		app.release();
	}

	/** Runs the push intent through the GCM service and waits until its worker has handled it. */
	private void push(String from) throws Exception {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", from);
		IntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
		java.lang.reflect.Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		shadowOf((Looper) looper.get(service)).idle();
	}

	@Test
	public void pushFromTheSenderStartsServiceMarksSyncAndTellsSiblings() throws Exception {
		// A push from another sender changes nothing: no sync task, no started service and no
		// broadcast.
		push("someone-else");
		assertFalse(app.getDatabaseHelper().getPendingTable().hasTask("sync"));
		assertNull(shadowOf(context).getNextStartedService());
		assertTrue(shadowOf(context).getBroadcastIntents().isEmpty());

		// A push from the sender ID leaves a pending "sync" task, starts BxService and sends an
		// ACTION_RECEIVED broadcast whose FROM extra is the app's own package.
		push("YOUR_GCM_SENDER_ID");
		assertTrue(app.getDatabaseHelper().getPendingTable().hasTask("sync"));
		assertEquals(BxService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
		Intent told = shadowOf(context).getBroadcastIntents().get(0);
		assertTrue(told.getAction().endsWith("ACTION_RECEIVED"));
		assertEquals(context.getPackageName(), told.getStringExtra("FROM"));
	}

	@Test
	public void bothReceiversHearTheBroadcastThePushTellsSiblingsWith() throws Exception {
		push("YOUR_GCM_SENDER_ID");
		Intent told = shadowOf(context).getBroadcastIntents().get(0);
		// The manifest must declare two receivers that match the broadcast the push sends.
		assertEquals(2, context.getPackageManager().queryBroadcastReceivers(told, 0).size());
	}

	@Test
	public void siblingBroadcastSyncsWithServerAndRunsItsActions() throws Exception {
		// Copies the default stub data into a temporary file and adds one "removefrequents"
		// action, then serves that file from a new stub.
		File data = File.createTempFile("stub-data", ".json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(StubServer.DEFAULT_DATA).toPath()), "UTF-8"));
		json.put("actions", new JSONArray().put(new JSONObject().put("nam", "removefrequents").put("zul", 1700000000000L)));
		Files.write(data.toPath(), json.toString().getBytes("UTF-8"));
		StubServer server = StubServer.start(0, data.getPath());
		try {
			app.getSettings().putString(WebRequests.SERVER_URL, server.getBaseUrl());
			FrequentEntry entry = app.getFrequentsTable().newEntry();
			entry.bssid = "00:11:22:33:44:55";
			entry.ssid = "Home";
			ArrayList<FrequentEntry> list = new ArrayList<FrequentEntry>();
			list.add(entry);
			app.getFrequentsTable().addFrequents(list);

			// The broadcast names another package in FROM, which makes the app sync.
			context.sendBroadcast(new Intent("com.bandwidthx.ACTION_RECEIVED").putExtra("FROM", "org.example.sibling"));
			// Polls for up to 9 s, idling the main looper, until the action has emptied the
			// frequents table.
			for (long end = System.currentTimeMillis() + 9000; !app.getFrequentsTable().getFrequents().isEmpty() && System.currentTimeMillis() < end;) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			// the server took the request only with the device's time in it, and its action ran
			assertTrue(app.getFrequentsTable().getFrequents().isEmpty());
			assertFalse(app.getDatabaseHelper().getPendingTable().hasTask("sync"));

			// an action taken is not sent again
			app.getFrequentsTable().addFrequents(list);
			// This second, direct sync must leave the re-added entry in place, so one row remains.
			assertTrue(app.getServer().sync());
			assertEquals(1, app.getFrequentsTable().getFrequents().size());
		} finally {
			server.stop();
			data.delete();
		}
	}

	@Test
	public void activityUpdateInVehicleReachesListeners() {
		final List<String> heard = new CopyOnWriteArrayList<String>();
		WifiEventDispatcher.addListener(new WifiEventAdapter() {
			@Override
			public void onActivityInVehicle() {
				heard.add("in");
			}

			@Override
			public void onActivityOutOfVehicle() {
				heard.add("out");
			}
		});
		BxActivityService service = Robolectric.buildService(BxActivityService.class).create().get();
		// IN_VEHICLE at confidence 80 is reported as "in".
		Intent update = new Intent("recognition.updated.action").putExtra(ActivityRecognitionResult.EXTRA_TYPE, DetectedActivity.IN_VEHICLE).putExtra(ActivityRecognitionResult.EXTRA_CONFIDENCE, 80);
		service.onHandleIntent(update);
		assertEquals("[in]", heard.toString());
		// The same intent is changed in place: ON_FOOT at confidence 30 produces no event, so a
		// low-confidence reading does not end the vehicle state.
		service.onHandleIntent(update.putExtra(ActivityRecognitionResult.EXTRA_TYPE, DetectedActivity.ON_FOOT).putExtra(ActivityRecognitionResult.EXTRA_CONFIDENCE, 30));
		assertEquals("[in]", heard.toString());
		// ON_FOOT at confidence 90 is reported as "out".
		service.onHandleIntent(update.putExtra(ActivityRecognitionResult.EXTRA_CONFIDENCE, 90));
		assertEquals("[in, out]", heard.toString());
	}
}
