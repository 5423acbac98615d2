/*
 * Draws the app's first screen, as a user opening it against the stub server would see it, into a
 * PNG file. When no startPng property is set, assumeNotNull skips the run. If a dialog is showing,
 * the screen is dimmed and the dialog is drawn centred on top of it; the stub is stopped in the
 * finally block even if drawing or writing fails.
 */
package com.telvelix.freedompopwifi;

import static org.junit.Assume.assumeNotNull;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The start command (README "Start"): opens the app as a user does, against the stub server, and
 * draws the first screen into the PNG named by -DstartPng. Without it, nothing runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		String png = System.getProperty("startPng");
		assumeNotNull(png);
		StubServer server = StubServer.start(0, StubServer.DEFAULT_DATA);
		try {
			AppContext.initialize(RuntimeEnvironment.getApplication()).getSettings().putString(WebRequests.SERVER_URL, server.getBaseUrl());
			// StartTest.launch(0) is a plain launcher start, so any first-run dialogs appear just
			// as they would for a user.
			View decor = StartTest.launch(0).getWindow().getDecorView();
			Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(screen);
			decor.draw(canvas);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				View top = dialog.getWindow().getDecorView();
				// Alpha 0x99 is 153 of 255, about 60% black, laid over the whole screen before the
				// dialog is drawn.
				canvas.drawARGB(0x99, 0, 0, 0);
				// Moves the origin so the dialog is centred. For example, a 480-wide screen and a
				// 400-wide dialog give an x offset of 40.
				canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
				top.draw(canvas);
			}
			try (FileOutputStream out = new FileOutputStream(png)) {
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("First screen: " + png);
		} finally {
			server.stop();
		}
	}
}
