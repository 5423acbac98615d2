/*
 * Drives the map tab of the launched activity under Robolectric with native graphics, so marker
 * icons are real bitmaps whose pixels can be read. Hotspots go straight into the address table
 * before the app opens. openMap then centres the camera at 40,-74, and settle pumps the main
 * looper so marker updates land before assertions read visibleMarkers. Place search is steered by
 * a shadowed Geocoder whose answer is a static list set by the test. The menu test points the
 * app's server setting at a local stub server, so the download entry fetches real rows.
 */
package com.telvelix.freedompopwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The map panel of the launched SpotWiFi: markers and clusters, place search, map menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
	@After
	public void tearDown() throws Exception {
		// Cleanup is handed to a fresh StartTest instance, so this class shares that teardown
		// without extending StartTest.
		new StartTest().tearDown();
	}

	/** Runs the main looper until the map updates and searches started so far have landed. */
	static void settle() throws InterruptedException {
		// Thirty rounds of idle plus a 20 ms sleep give about 600 ms of wall time. Work posted to
		// the main looper from other threads during a sleep is run by a later idle, which a single
		// idle would miss.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * The row's name is the ssid plus " place", which is why the tests look for marker titles such
	 * as "Alpha place". The other arguments are fixed values shared by every hotspot in these
	 * tests.
	 */
	static Long hotspot(AppContext app, String ssid, double lat, double lng) {
		return app.getAddressTable().addPreapproved(PreapprovedDao.EDITABLE_DEFAULT, ssid + " place", "", "", false, "", ssid, "", "", lat, lng, 50L, 100L, 0, 0L, 0L, 0L, 0L, 0f, "", 0L, 0f, "", 0L, 0L, 0L, true);
	}

	/** The app launched past the terms with the map tab open at 40,-74. */
	static SpotWiFi openMap(float zoom) throws Exception {
		SpotWiFi a = StartTest.launch(0);
		a.findViewById(R.id.tab_map).performClick();
		// moveCamera sets the centre and animateCamera sets the zoom; settle afterwards runs the
		// looper so both camera changes and the marker refresh are in place before the caller
		// reads the map.
		a.getMap().moveCamera(CameraUpdateFactory.newLatLng(new com.google.android.gms.maps.model.LatLng(40.0, -74.0)));
		a.getMap().animateCamera(CameraUpdateFactory.zoomTo(zoom));
		settle();
		return a;
	}

	/**
	 * Matches the exact title among markers that are both in visibleMarkers and visible. It
	 * returns null when none matches, which the tests catch with assertNotNull.
	 */
	static Marker marker(SpotWiFi a, String title) {
		for (Marker m : a.visibleMarkers.values())
			if (m.isVisible() && title.equals(m.getTitle()))
				return m;
		return null;
	}

	@Test
	public void markersOneEachNearOnesClusteredWhenZoomedOutHistoryIconAndStatus() throws Exception {
		AppContext app = StartTest.accepted();
		// Alpha and Beta are 0.001 degrees apart in latitude and 0.002 in longitude, so they are
		// drawn apart at zoom 16 and merged at 11. CafeNet is 0.05 degrees east: only two markers
		// show at 16, so it is off screen there but on screen at 11.
		hotspot(app, "Alpha", 40.0005, -74.001);
		hotspot(app, "Beta", 39.9995, -73.999);
		hotspot(app, "CafeNet", 40.0, -73.95);
		// This blacklist entry is what gives CafeNet's marker the blocked-sign-in suffix in its
		// title and the red icon checked after zooming out.
		app.blacklistStore().add("", "CafeNet", 0.0, 0.0, Long.MAX_VALUE, false, 5);
		SpotWiFi s = openMap(16f);
		assertEquals(2, s.visibleMarkers.size());
		assertNotNull(marker(s, "Alpha place"));
		assertNotNull(marker(s, "Beta place"));

		s.getMap().animateCamera(CameraUpdateFactory.zoomTo(11f));
		settle();
		// Zoomed out, the count stays at two because Alpha and Beta become one cluster titled by
		// its size, and CafeNet is the second marker.
		assertEquals(2, s.visibleMarkers.size());
		assertNotNull(marker(s, "2 hotspots"));
		Marker cafe = marker(s, "CafeNet place (" + s.getString(R.string.blocked_sign_in) + ")");
		Bitmap icon = cafe.getIcon().getBitmap();
		// Samples the icon's centre pixel, which must be strongly red: red above 200 and green
		// below 100.
		int pixel = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 100);

		// a tapped marker selects its hotspot: the card with its name and address, and a picture of the map around it
		Point at = s.getMap().getProjection().toScreenLocation(cafe.getPosition());
		// A down followed by an up at one point counts as a tap. The point is 5 pixels above the
		// marker's projected position so that it falls on the drawn icon.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			s.mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.x, at.y - 5, 0));
		settle();
		// The card shows the name, then a newline; nothing follows the newline because this
		// hotspot's other text fields were added empty.
		assertEquals("CafeNet place\n", ((TextView) s.findViewById(R.id.map_card_text)).getText().toString());
		assertEquals(View.VISIBLE, s.findViewById(R.id.map_card_picture).getVisibility());
	}

	/** Android's geocoder, answering a place name with the places set here. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		/**
		 * Static so a test can set the answer before any shadow instance exists. It keeps its
		 * value across tests until it is reassigned.
		 */
		static List<Address> places;

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			// Ignores both the name and the maximum and returns the list exactly as set, including
			// an empty one.
			return places;
		}
	}

	@Test
	@Config(shadows = PlaceGeocoder.class)
	public void placeSearchMovesTheCameraOrToastsNotFound() throws Exception {
		StartTest.accepted();
		Address park = new Address(Locale.US);
		park.setFeatureName("Liberty Park");
		park.setLatitude(40.7);
		park.setLongitude(-74.04);
		PlaceGeocoder.places = Arrays.asList(park);
		SpotWiFi s = openMap(11f);
		search(s, "Liberty Park");
		// A found place centres the camera on the address's coordinates at zoom 15 and toasts its
		// feature name.
		assertEquals(40.7, s.getMap().getCameraPosition().target.latitude, 1e-9);
		assertEquals(15f, s.getMap().getCameraPosition().zoom, 0f);
		assertEquals("Liberty Park", ShadowToast.getTextOfLatestToast());

		// An empty answer must leave the camera where the previous search put it (still latitude
		// 40.7) and toast the not-found string.
		PlaceGeocoder.places = new ArrayList<Address>();
		search(s, "nowhere");
		assertEquals(40.7, s.getMap().getCameraPosition().target.latitude, 1e-9);
		assertEquals(s.getString(R.string.map_search_not_found), ShadowToast.getTextOfLatestToast());
	}

	static void search(SpotWiFi s, String text) throws Exception {
		// Opens the search box, fills it in and confirms it. The settle at the end lets the
		// geocoder answer and any camera move land before the caller asserts.
		s.findViewById(R.id.map_search).performClick();
		((EditText) s.findViewById(R.id.search_box)).setText(text);
		s.findViewById(R.id.search_ok).performClick();
		settle();
	}

	/** Picks the map menu's entry with the string id. */
	static void menu(SpotWiFi s, int id) throws Exception {
		s.findViewById(R.id.map_menu).performClick();
		ListView menu = (ListView) s.menu.getContentView();
		// The entry's position comes from SpotWiFi.MAP_MENU, and the assert checks that the
		// popup's adapter shows the same string at that position. The array and the visible menu
		// must therefore keep the same order.
		int position = Arrays.asList(SpotWiFi.MAP_MENU).indexOf(id);
		assertEquals(s.getString(id), menu.getAdapter().getItem(position).toString());
		// Passes a null view and uses the position as the item id; the click is driven through the
		// list's own listener.
		menu.performItemClick(null, position, position);
		settle();
	}

	@Test
	public void menuSwitchesSatelliteAndRoadMapAndDownloadsTheVisibleArea() throws Exception {
		// The stub server starts on port 0 and its base URL is read back afterwards and stored as
		// the app's server URL, so the download goes to it.
		StubServer server = StubServer.start(0, StubServer.DEFAULT_DATA);
		try {
			StartTest.accepted().getSettings().putString(WebRequests.SERVER_URL, server.getBaseUrl());
			SpotWiFi s = openMap(11f);
			menu(s, R.string.menu_satellite);
			assertEquals(GoogleMap.MAP_TYPE_SATELLITE, s.getMap().getMapType());
			menu(s, R.string.menu_road_map);
			assertEquals(GoogleMap.MAP_TYPE_NORMAL, s.getMap().getMapType());

			// Moves to 40.755,-73.982, where nothing is stored yet, so the map has no markers
			// until the download.
			s.getMap().moveCamera(CameraUpdateFactory.newLatLng(new com.google.android.gms.maps.model.LatLng(40.755, -73.982)));
			settle();
			assertTrue(s.visibleMarkers.isEmpty());
			menu(s, R.string.menu_download_hotspots);
			settle();
			assertFalse(s.visibleMarkers.isEmpty());
			// the download's region row is no hotspot: neither on the map nor in the list
			assertEquals(5, s.hotspots.size());
			s.findViewById(R.id.tab_list).performClick();
			// The list tab's adapter shows the same five rows as the map's hotspot list.
			assertEquals(5, ((ListView) s.findViewById(R.id.hotspot_list)).getAdapter().getCount());
		} finally {
			// Stopping in finally frees the server even when an assertion fails.
			server.stop();
		}
	}
}
