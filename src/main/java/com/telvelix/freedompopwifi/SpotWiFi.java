package com.telvelix.freedompopwifi;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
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

	/** Set up by the map. */
	void initMap() {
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

	// ---- Hotspot editor (issue 15) ----
}
