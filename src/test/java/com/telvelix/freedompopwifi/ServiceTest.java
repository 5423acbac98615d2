package com.telvelix.freedompopwifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The background service, its broadcasts and the permissions prompt, from Android's entry points. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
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

	@Test
	public void permissionsReminderIsPostedUntilGrantedAndPromptAsksForThem() {
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		app.getFeatures().set(116, true);

		BxPermissions.checkPermissions(context);
		assertNotNull(shadowOf(notifications).getNotification(18040));

		BxPermissions permissions = Robolectric.buildActivity(BxPermissions.class).create().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE },
				shadowOf(permissions).getLastRequestedPermission().requestedPermissions);
		assertTrue(permissions.isFinishing());

		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE);
		BxPermissions.checkPermissions(context);
		assertNull(shadowOf(notifications).getNotification(18040));
	}
}
