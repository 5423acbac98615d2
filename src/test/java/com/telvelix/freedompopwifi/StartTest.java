package com.telvelix.freedompopwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The program's start as Android runs it: the launcher intent opens SpotWiFi. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	static SpotWiFi launch(int launchMode) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (launchMode != 0)
			intent.putExtra("launchMode", launchMode);
		SpotWiFi activity = Robolectric.buildActivity(SpotWiFi.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static Dialog shownDialog(int viewId) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && d.findViewById(viewId) != null ? d : null;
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
		assertEquals(ParseUtils.checksum(shown), SpotWiFi.app.getPreferences().getLong("FirstTimeAcceptedTermsCheckSum", 0L));
		assertEquals(BxLibrary.StartState.MONITORING, SpotWiFi.bxLibrary.getStartState());

		launch(0);
		assertNull(shownDialog(R.id.terms_text));

		// terms accepted in an earlier wording
		SpotWiFi.app.getPreferences().putLong("FirstTimeAcceptedTermsCheckSum", ParseUtils.checksum(shown + " "));
		SpotWiFi.app.getPreferences().commit();
		launch(0);
		assertNotNull(shownDialog(R.id.terms_text));
	}
}
