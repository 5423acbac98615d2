package com.telvelix.freedompopwifi;

import android.app.Activity;
import android.app.Dialog;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The launcher activity. onCreate runs StartupRunnable, which builds the main layout and shows the
 * terms, phone number or registration prompt; the home page shows the service status and the
 * connected network.
 */
public class SpotWiFi extends Activity {
	static AppContext app = null;
	static BxLibrary bxLibrary = null;
	/** The listener that keeps the status of the activity shown last current. */
	private static WifiEventAdapter eventListener = null;
	private static SpotWiFi shown = null;

	// start flags from the launching intent and the config
	Integer launchMode = 0;
	Boolean requireTerms = true;
	/** 0 none, 1 optional, 2 required, 3 login */
	Integer registrationMode = 1;
	/** 0 none, 1 optional, 2 required, 3 always */
	Integer phoneNumberMode = 1;
	Boolean allowTabUsage = true;
	Boolean allowContactUs = true;
	Boolean allowSuspend = true;
	Boolean allowRadioManagementSetting = true;
	Boolean allowCaptiveSignInSetting = true;
	Boolean allowCaptiveFirstTimeSignInSetting = true;
	Boolean allowDiscoverOpenHotspotsSetting = true;
	/** Checksum of the current terms text. */
	Long termsChecksum = 0L;

	// status
	Handler handler = null;
	Runnable refreshRunnable = new StatusRefreshRunnable(this);
	BxLibrary.Status status = BxLibrary.Status.STOPPED;
	/** Running tasks that change the connection; the status refresh waits for them. */
	ArrayList<Object> pendingTasks = new ArrayList<Object>();

	// views and caches
	Integer currentTab = 0;
	ViewGroup pageContainer = null;
	View listLayout = null;
	View detailLayout = null;
	View mapLayout = null;
	View progressView = null;
	TextView statusView = null;
	TextView ssidView = null;
	TextView addressView = null;
	Dialog dialog = null;
	Map<Integer, View> pageCache = new ConcurrentHashMap<Integer, View>();
	ArrayList<View> cachedPages = new ArrayList<View>();
	ArrayList<View> cachedDialogs = new ArrayList<View>();
	Map<Integer, Drawable> drawableCache = new HashMap<Integer, Drawable>();

	// position and address of the connected card
	Double latitude = 0.0;
	Double longitude = 0.0;
	Long accuracy = 0L;
	Long maxAccuracy = 200L;
	Double lastLatitude = 0.0;
	Double lastLongitude = 0.0;
	String currentAddress = "";
	String currentBssid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.initialize(this);
		handler = new Handler(Looper.getMainLooper());
		if (getIntent() != null) {
			launchMode = getIntent().getIntExtra("launchMode", 0);
		}
		shown = this;
		handler.post(new StartupRunnable(this));
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(refreshRunnable);
		if (dialog != null) {
			dialog.dismiss();
		}
		if (shown == this) {
			shown = null;
		}
		super.onDestroy();
	}

	/** Registers, once per process, the listener that refreshes the status on the service's and the connection's events. */
	void initServices() {
		registerEventListener();
	}

	private static synchronized void registerEventListener() {
		if (eventListener == null) {
			eventListener = new WifiEventAdapter() {
				public void onConnected(String s) { refreshShown(); }
				public void onDisconnected() { refreshShown(); }
				public void onControlSuspended() { refreshShown(); }
				public void onControlResumed() { refreshShown(); }
			};
			WifiEventDispatcher.addListener(eventListener);
		}
	}

	private static void refreshShown() {
		final SpotWiFi activity = shown;
		if (activity != null) {
			activity.handler.removeCallbacks(activity.refreshRunnable);
			activity.handler.post(activity.refreshRunnable);
		}
	}

	void setMainLayout() {
		setContentView(R.layout.main);
		pageContainer = (ViewGroup) findViewById(R.id.page_container);
		listLayout = findViewById(R.id.list_layout);
		detailLayout = findViewById(R.id.detail_layout);
		mapLayout = findViewById(R.id.map_layout);
		progressView = findViewById(R.id.progress);
		View home = pageCache.get(R.layout.home_logged_in);
		if (home == null) {
			home = inflatePage(-1, R.layout.home_logged_in, pageContainer, -1);
			pageCache.put(R.layout.home_logged_in, home);
		}
		statusView = (TextView) home.findViewById(R.id.home_status);
		ssidView = (TextView) home.findViewById(R.id.home_ssid);
		addressView = (TextView) home.findViewById(R.id.home_address);
	}

	/** @return the layout inflated against parent, not attached, with the given width and height */
	View inflatePage(Integer width, Integer layoutId, ViewGroup parent, Integer height) {
		View page = LayoutInflater.from(this).inflate(layoutId, parent, false);
		page.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		return page;
	}

	void cachePage(View page) {
		synchronized (cachedPages) {
			cachedPages.add(page);
		}
	}

	void cacheDialog(View dialogView) {
		synchronized (cachedDialogs) {
			cachedDialogs.add(dialogView);
		}
	}

	void preloadDrawable(int id) {
		Drawable d = getResources().getDrawable(id);
		synchronized (drawableCache) {
			drawableCache.put(id, d);
		}
	}

	/** onClick of the Home tab: shows the home page. */
	public void btnMainTabHome(View view) {
		currentTab = R.id.tab_home;
		listLayout.setVisibility(View.GONE);
		detailLayout.setVisibility(View.GONE);
		mapLayout.setVisibility(View.GONE);
		View home = pageCache.get(R.layout.home_logged_in);
		if (home.getParent() != pageContainer) {
			if (home.getParent() != null) {
				((ViewGroup) home.getParent()).removeView(home);
			}
			pageContainer.removeAllViews();
			pageContainer.addView(home);
		}
		pageContainer.setVisibility(View.VISIBLE);
	}

	/** onClick of the status card: shows the home page with the current status. */
	public void btnHomeStatus(View view) {
		btnMainTabHome(view);
		updateStatus();
	}

	/** Reads the library's status and shows it; with full, redraws the visible page too. */
	void refreshStatus(Boolean full) {
		status = bxLibrary.getStatus();
		updateStatus();
		if (full) {
			updateView(true);
		}
	}

	/** Shows status on the home page's status card. */
	void updateStatus() {
		if (statusView == null) {
			return;
		}
		if (status == BxLibrary.Status.RUNNING) {
			statusView.setText(R.string.status_running);
			statusView.setTextColor(getResources().getColor(R.color.status_running));
		} else if (status == BxLibrary.Status.SUSPENDED) {
			statusView.setText(R.string.status_suspended);
			statusView.setTextColor(getResources().getColor(R.color.status_suspended));
		} else {
			statusView.setText(R.string.status_stopped);
			statusView.setTextColor(getResources().getColor(R.color.status_stopped));
		}
	}

	/** Redraws the visible page; lookup also looks the address up again. */
	void updateView(Boolean lookup) {
		if (currentTab.intValue() == R.id.tab_home) {
			refreshHomeCards(lookup);
		}
	}

	/**
	 * Redraws the connected card on the UI thread (callers may be background tasks); lookup
	 * starts the address lookup. A new connection drops the address of the last one.
	 */
	void refreshHomeCards(final Boolean lookup) {
		handler.post(new Runnable() {
			public void run() {
				try {
					WifiHelper wifi = app.getWifiHelper();
					String bssid = wifi.isAssociated() ? wifi.getBssid() : "";
					if (!bssid.equals(currentBssid)) {
						currentBssid = bssid;
						currentAddress = "";
					}
					if (ssidView != null) {
						ssidView.setText(bssid.length() > 0 ? wifi.getSsid() : getString(R.string.not_connected));
					}
					if (lookup) {
						new AddressLookupTask(SpotWiFi.this).execute(new Void[0]);
					}
				} catch (Throwable e) {
					Log.error(e);
				}
			}
		});
	}

	/** Takes the current fix into latitude, longitude and accuracy. */
	void updateLocation() {
		app.getLocation().refresh(true, true);
		latitude = app.getLocation().getLatitude();
		longitude = app.getLocation().getLongitude();
		accuracy = app.getLocation().getAccuracy();
	}

	void showProgress() {
		if (progressView != null) {
			progressView.setVisibility(View.VISIBLE);
		}
	}

	void hideProgress() {
		if (progressView != null) {
			progressView.setVisibility(View.GONE);
		}
	}

	/** Set up by the lists. */
	void initLists() {
	}

	private Dialog openDialog(int layoutId) {
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = new Dialog(this);
		dialog.setContentView(layoutId);
		dialog.setCancelable(false);
		return dialog;
	}

	/** Shows the terms; accepting stores their checksum and goes on with the start. */
	void showTerms() throws java.io.IOException {
		final Dialog d = openDialog(R.layout.terms);
		((TextView) d.findViewById(R.id.terms_text)).setText(app.getConfig().getText(R.raw.terms));
		d.findViewById(R.id.terms_accept).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				app.getPreferences().putLong("FirstTimeAcceptedTermsCheckSum", termsChecksum);
				app.getPreferences().commit();
				d.dismiss();
				bxLibrary.start();
				handler.post(new StartupRunnable(SpotWiFi.this));
			}
		});
		d.show();
	}

	/** Asks for the phone number and gives it to the library. */
	void showPhoneNumberPrompt() {
		final Dialog d = openDialog(R.layout.phone_number);
		d.findViewById(R.id.phone_number_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bxLibrary.setPhoneNumber(((EditText) d.findViewById(R.id.phone_number)).getText().toString().trim());
				app.getPreferences().putBoolean("FirstTimePhoneNumber", true);
				app.getPreferences().commit();
				d.dismiss();
			}
		});
		d.show();
	}

	/** Asks for the user name and password (registration, or login in mode 3) and gives them to the library. */
	void showRegistration() {
		final Dialog d = openDialog(R.layout.registration);
		((TextView) d.findViewById(R.id.registration_title)).setText(registrationMode.intValue() == 3 ? R.string.login_title : R.string.registration_title);
		d.findViewById(R.id.registration_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bxLibrary.setCredentials(((EditText) d.findViewById(R.id.registration_user)).getText().toString().trim(), ((EditText) d.findViewById(R.id.registration_password)).getText().toString());
				app.getPreferences().putBoolean("FirstTimeRegistration", true);
				app.getPreferences().commit();
				d.dismiss();
			}
		});
		d.show();
	}

	// ---- Lists and drawer (issue 13) ----

	// ---- Map (issue 14) ----
	/** Guards hotspots, mapClusters and the markers between the two halves of a map update. */
	static final Object mapLock = new Object();
	/** The hotspot store's hotspots by ascending longitude, the order the clustering walks them in. */
	ArrayList<BxLibrary.Hotspot> hotspots = new ArrayList<BxLibrary.Hotspot>();
	ArrayList mapClusters = new ArrayList();
	Map<Long, Marker> visibleMarkers = new HashMap<Long, Marker>();
	ArrayList<Marker> spareMarkers = new ArrayList<Marker>();
	Marker selectedMarker = null;
	Long selectedHotspotId = 0L;
	/** The hotspot to select after the next map update. */
	Long pendingHotspotId = 0L;
	MapView mapView = null;
	Float mapZoom = 13.0f;
	Double mapLatitude = 0.0;
	Double mapLongitude = 0.0;
	/** Below clusterZoom nearby hotspots share one marker; from checkZoom up the visible area is checked. */
	Float clusterZoom = 14.0f;
	Float checkZoom = 12.0f;
	/** 0 none, 1 check the visible area mapCheckDelay ms after the camera moved, 2 check it at the next update */
	Integer mapCheckMode = 2;
	Long mapCheckDelay = 3000L;
	Runnable mapCheckRunnable = new Runnable() {
		public void run() {
			checkMap(true);
		}
	};
	/** 0 not yet positioned, 1 at the device's position, 2 at a place searched for */
	Integer mapMode = 0;
	String searchText = "";
	/** String ids of the map menu's entries: satellite view, road map, download hotspots, then the list menu's. */
	static final Integer[] MAP_MENU = { 2131099846, 2131099847, 2131099848, 2131099864, 2131099880, 2131099884, 2131099888 };

	/** Shows the store's hotspots on the map panel's map and follows its camera; the store's changes redraw it. */
	void initMap() {
		mapView = (MapView) findViewById(R.id.map_view);
		if (mapView == null) {
			return;
		}
		mapView.getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			public void onCameraChange(CameraPosition position) {
				mapZoom = position.zoom;
				mapLatitude = position.target.latitude;
				mapLongitude = position.target.longitude;
				if (mapCheckMode.intValue() == 0) {
					mapCheckMode = 1;
				}
				updateMapPanel();
			}
		});
		mapView.getMap().a(CameraUpdateFactory.a(mapZoom));
		app.getDatabaseHelper().getChangeNotifier().registerObserver(new DataSetObserver() {
			public void onChanged() {
				if (isDestroyed()) {
					app.getDatabaseHelper().getChangeNotifier().unregisterObserver(this);
				} else {
					reloadHotspots(true);
				}
			}
		});
		reloadHotspots(false);
	}

	GoogleMap getMap() {
		return mapView != null ? mapView.getMap() : null;
	}

	/** Reads the hotspot store into hotspots; with redraw, the map panel is updated on the UI thread. */
	void reloadHotspots(Boolean redraw) {
		ArrayList<BxLibrary.Hotspot> loaded = new ArrayList<BxLibrary.Hotspot>();
		for (Object value : app.getAddressTable().getAll().values()) {
			AddressRecord record = (AddressRecord) value;
			BxLibrary.Hotspot hotspot = new BxLibrary.Hotspot();
			hotspot.id = record.id;
			hotspot.name = record.name;
			hotspot.SSID = record.ssid;
			hotspot.address = record.address;
			hotspot.latitude = record.latitude;
			hotspot.longitude = record.longitude;
			loaded.add(hotspot);
		}
		Collections.sort(loaded, new Comparator<BxLibrary.Hotspot>() {
			public int compare(BxLibrary.Hotspot a, BxLibrary.Hotspot b) {
				return a.longitude.compareTo(b.longitude);
			}
		});
		synchronized (mapLock) {
			hotspots = loaded;
		}
		if (redraw) {
			handler.post(new Runnable() {
				public void run() {
					updateMapPanel();
				}
			});
		}
	}

	/** onClick of the Map tab: shows the map panel, at the device's position the first time one is known. */
	public void btnMainTabMap(View view) {
		currentTab = R.id.tab_map;
		pageContainer.setVisibility(View.GONE);
		listLayout.setVisibility(View.GONE);
		detailLayout.setVisibility(View.GONE);
		mapLayout.setVisibility(View.VISIBLE);
		GoogleMap map = getMap();
		if (map != null && mapMode.intValue() == 0 && (app.getLocation().getLatitude() != 0.0 || app.getLocation().getLongitude() != 0.0)) {
			mapMode = 1;
			map.a(CameraUpdateFactory.newLatLng(new LatLng(app.getLocation().getLatitude(), app.getLocation().getLongitude())));
		} else {
			updateMapPanel();
		}
	}

	/** Updates the map panel's markers for the visible area: hotspots closer than 40 dp share a cluster. */
	void updateMapPanel() {
		GoogleMap map = getMap();
		if (map == null || mapView.getWidth() == 0 || mapView.getHeight() == 0) {
			return;
		}
		Projection projection = map.getProjection();
		LatLng topLeft = projection.fromScreenLocation(new Point(0, 0));
		LatLng bottomRight = projection.fromScreenLocation(new Point(mapView.getWidth(), mapView.getHeight()));
		LatLng radius = projection.fromScreenLocation(new Point((int) (40 * getResources().getDisplayMetrics().density), 0));
		new MapUpdateTask(this, 0L, topLeft.latitude, bottomRight.latitude, bottomRight.longitude, topLeft.longitude, radius.longitude - topLeft.longitude, map, (double) mapView.getWidth(), (double) mapView.getHeight()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Selects a hotspot: its marker, and the map panel's card with its name and a picture of the map around it. */
	void selectHotspot(Long id) {
		selectedHotspotId = id;
		selectedMarker = visibleMarkers.get(id);
		BxLibrary.Hotspot hotspot = null;
		synchronized (mapLock) {
			for (BxLibrary.Hotspot h : hotspots) {
				if (h.id.equals(id)) {
					hotspot = h;
				}
			}
		}
		if (hotspot == null || findViewById(R.id.map_card) == null) {
			return;
		}
		((TextView) findViewById(R.id.map_card_text)).setText(hotspot.name + "\n" + hotspot.address);
		findViewById(R.id.map_card).setVisibility(View.VISIBLE);
		final GoogleMap cardMap = ((MapView) findViewById(R.id.map_card_map)).getMap();
		final ImageView picture = (ImageView) findViewById(R.id.map_card_picture);
		cardMap.a(CameraUpdateFactory.newLatLng(new LatLng(hotspot.latitude, hotspot.longitude)));
		cardMap.b(CameraUpdateFactory.a(16.0f));
		new MapUpdateTask(this, id, 0.0, 0.0, 0.0, 0.0, 0.0, cardMap, 0.0, 0.0) {
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				cardMap.setOnMapLoadedCallback(new MapLoadedCallback(SpotWiFi.this, cardMap, picture));
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Downloads the hotspots of the visible area from the server; the store's change redraws the map. */
	void checkMap(Boolean download) {
		GoogleMap map = getMap();
		if (map == null || !download || mapView.getWidth() == 0) {
			return;
		}
		LatLng center = map.getCameraPosition().target;
		LatLng corner = map.getProjection().fromScreenLocation(new Point(0, 0));
		Integer km = (int) Math.ceil(GeoDistance.distance(center.latitude, center.longitude, corner.latitude, corner.longitude) / 1000.0);
		app.getPreapprovalManager().fetchPreapprovalsAsync(center.latitude, center.longitude, 0L, Math.max(km, 1), 1, true, false, null);
	}

	/** @return a copy of the drawable tinted with color */
	Drawable tintDrawable(int drawableId, int color) {
		Bitmap source = BitmapFactory.decodeResource(getResources(), drawableId);
		Bitmap tinted = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
		new Canvas(tinted).drawBitmap(source, 0, 0, paint);
		return new BitmapDrawable(getResources(), tinted);
	}

	/** @return the drawable tinted with color, with label written in its middle */
	Drawable labeledDrawable(int drawableId, int color, String label, int labelColor) {
		Bitmap bitmap = ((BitmapDrawable) tintDrawable(drawableId, color)).getBitmap();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(labelColor);
		paint.setTextSize(bitmap.getHeight() / 2.0f);
		paint.setTextAlign(Paint.Align.CENTER);
		new Canvas(bitmap).drawText(label, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f - (paint.ascent() + paint.descent()) / 2.0f, paint);
		return new BitmapDrawable(getResources(), bitmap);
	}

	/** @return a marker's title: the number of hotspots of a cluster, else the hotspot's name (or SSID) with its status */
	String buildMarkerText(Long id, Integer hotspotKind, Integer iconType, String name, String ssid, String address, String statusText, Integer count) {
		if (count.intValue() > 1) {
			return getString(R.string.map_cluster_text, count);
		}
		String text = name.length() > 0 ? name : ssid;
		return statusText.length() > 0 ? text + " (" + statusText + ")" : text;
	}

	public void btnMapSatellite(View view) {
		getMap().setMapType(GoogleMap.MAP_TYPE_SATELLITE);
	}

	public void btnMapRoadMap(View view) {
		getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
	}

	public void btnMapDownloadHotspots(View view) {
		checkMap(true);
	}

	// ---- Hotspot editor (issue 15) ----
}
