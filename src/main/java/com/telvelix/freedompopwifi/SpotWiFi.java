package com.telvelix.freedompopwifi;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
	protected void onResume() {
		super.onResume();
		WifiEventDispatcher.dispatchAppResumed();
	}

	@Override
	protected void onPause() {
		WifiEventDispatcher.dispatchAppPaused();
		super.onPause();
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

	/** Redraws the status and the visible page of the activity shown last; the service calls it as it starts and stops. */
	static void refreshShown() {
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
		} else if (currentTab.intValue() == R.id.tab_list) {
			updateListPanel();
		}
	}

	/**
	 * Redraws the connected card on the UI thread (callers may be background tasks); lookup
	 * starts the address lookup. A new connection drops the address of the last one and looks its own up.
	 */
	void refreshHomeCards(final Boolean lookup) {
		handler.post(new Runnable() {
			public void run() {
				try {
					WifiHelper wifi = app.getWifiHelper();
					String bssid = wifi.isAssociated() ? wifi.getBssid() : "";
					Boolean newConnection = !bssid.equals(currentBssid);
					if (newConnection) {
						currentBssid = bssid;
						currentAddress = "";
					}
					if (ssidView != null) {
						ssidView.setText(bssid.length() > 0 ? wifi.getSsid() : getString(R.string.not_connected));
					}
					if (lookup || newConnection) {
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
				BxPermissions.requestPermissions(SpotWiFi.this);
				showFirstTimePrompt();
			}
		});
		d.show();
	}

	/** Shows the phone number prompt or, when no number is asked for, the registration, each until it was answered once. */
	void showFirstTimePrompt() {
		if (((phoneNumberMode.intValue() != 0 && bxLibrary.getPhoneNumber().length() == 0) || phoneNumberMode.intValue() == 3) && !app.getPreferences().getBoolean("FirstTimePhoneNumber", false)) {
			showPhoneNumberPrompt();
		} else if (registrationMode.intValue() != 0 && !app.getPreferences().getBoolean("FirstTimeRegistration", false)) {
			showRegistration();
		}
	}

	/** Asks for the phone number and gives it to the library. */
	void showPhoneNumberPrompt() {
		final Dialog d = openDialog(R.layout.phone_number);
		d.findViewById(R.id.phone_number_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (phoneNumberMode.intValue() == 2 && ((EditText) d.findViewById(R.id.phone_number)).getText().toString().trim().length() == 0) {
					return;
				}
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
				if (registrationMode.intValue() == 2 && ((EditText) d.findViewById(R.id.registration_user)).getText().toString().trim().length() == 0) {
					return;
				}
				bxLibrary.setCredentials(((EditText) d.findViewById(R.id.registration_user)).getText().toString().trim(), ((EditText) d.findViewById(R.id.registration_password)).getText().toString());
				app.getPreferences().putBoolean("FirstTimeRegistration", true);
				app.getPreferences().commit();
				d.dismiss();
			}
		});
		d.show();
	}

	// ---- Lists and drawer ----
	static final int REQUEST_SCAN_QR_CODE = 13;
	/** String ids of the list menu's entries: scan QR code, unblock all, forget all, clear history. */
	static final Integer[] LIST_MENU = { R.string.menu_scan_qr_code, R.string.menu_unblock_all, R.string.menu_forget_all, R.string.menu_clear_history };
	/** Lower-cased text the hotspot list is filtered by while listFilterActive. */
	String listFilter = "";
	Boolean listFilterActive = false;
	final ArrayList<NetworkItem> networkItems = new ArrayList<NetworkItem>();
	final ArrayList<HotspotListItem> hotspotItems = new ArrayList<HotspotListItem>();
	ListSortOrder listOrder = null;
	ListView networkList = null;
	ListView hotspotList = null;
	View drawerView = null;
	/** The row popup of a hotspot (closePopup) and the popup menu shown last. */
	PopupWindow popup = null;
	PopupWindow menu = null;
	/** The hotspot the detail panel shows; the list's updates show it anew. */
	HotspotListItem detailItem = null;

	/** Puts the list panel into listLayout and the entries into the drawer. */
	void initLists() {
		if (listLayout == null) {
			return;
		}
		listOrder = new ListSortOrder(app);
		((ViewGroup) listLayout).removeAllViews();
		((ViewGroup) listLayout).addView(LayoutInflater.from(this).inflate(R.layout.list_panel, (ViewGroup) listLayout, false));
		networkList = (ListView) findViewById(R.id.network_list);
		networkList.setAdapter(new RowAdapter<NetworkItem>(R.layout.network_row, networkItems));
		networkList.setOnItemClickListener(new NetworkItemClickListener(this, networkItems));
		hotspotList = (ListView) findViewById(R.id.hotspot_list);
		hotspotList.setAdapter(new RowAdapter<HotspotListItem>(R.layout.hotspot_row, hotspotItems));
		hotspotList.setOnItemClickListener(new HotspotListClickListener(this, hotspotItems));
		ArrayList<DrawerItem> drawerItems = new ArrayList<DrawerItem>();
		for (int id : new int[] { R.string.tab_home, R.string.tab_list, R.string.tab_map, R.string.sort_nearest, R.string.sort_name }) {
			drawerItems.add(new DrawerItem(getString(id)));
		}
		drawerView = findViewById(R.id.drawer_list);
		((ListView) drawerView).setAdapter(new ArrayAdapter<DrawerItem>(this, R.layout.popup_item, drawerItems));
		((ListView) drawerView).setOnItemClickListener(new DrawerItemClickListener(this, drawerItems, new DrawerListener() {
			public void onItemClicked(int position) {
				if (position == 0) {
					btnMainTabHome(null);
					return;
				}
				if (position == 2) {
					btnMainTabMap(null);
					return;
				}
				if (position > 2) {
					listOrder.setSortByName(position == 4);
					btnListHotspots(null);
				}
				btnMainTabList(null);
			}
		}));
	}

	/** Rows of the networks list and the hotspot list. */
	private class RowAdapter<T> extends ArrayAdapter<T> {
		final int layoutId;

		RowAdapter(int layoutId, ArrayList<T> items) {
			super(SpotWiFi.this, layoutId, items);
			this.layoutId = layoutId;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			if (row == null) {
				row = LayoutInflater.from(SpotWiFi.this).inflate(layoutId, parent, false);
			}
			Object item = getItem(position);
			if (item instanceof NetworkItem) {
				KnownBssid network = ((NetworkItem) item).network;
				((TextView) row.findViewById(R.id.row_title)).setText(network.ssid);
				((TextView) row.findViewById(R.id.row_detail)).setText(network.security + ", " + network.level + " dBm");
			} else {
				HotspotListItem hotspotItem = (HotspotListItem) item;
				((TextView) row.findViewById(R.id.row_title)).setText(hotspotItem.label);
				((TextView) row.findViewById(R.id.row_detail)).setText(hotspotItem.hotspot.address.length() > 0 ? hotspotItem.hotspot.address : hotspotItem.hotspot.SSID);
				row.findViewById(R.id.row_action).setOnClickListener(new HotspotActionClickListener(SpotWiFi.this, hotspotItem));
			}
			return row;
		}
	}

	/** onClick of the Lists tab: shows the networks and the hotspots, kept current by the status refresh. */
	public void btnMainTabList(View view) {
		currentTab = R.id.tab_list;
		pageContainer.setVisibility(View.GONE);
		detailLayout.setVisibility(View.GONE);
		mapLayout.setVisibility(View.GONE);
		listLayout.setVisibility(View.VISIBLE);
		updateListPanel();
		handler.removeCallbacks(refreshRunnable);
		handler.postDelayed(refreshRunnable, 5000);
	}

	/**
	 * Reads the scan into the networks list, and the stored hotspots (filtered, in the user's order;
	 * no regions or hidden rows) into the hotspot list; the detail panel shows its hotspot anew.
	 */
	void updateListPanel() {
		if (networkList == null) {
			return;
		}
		networkItems.clear();
		for (Object network : app.getWifiHelper().getScanEntries(false)) {
			networkItems.add(new NetworkItem((KnownBssid) network));
		}
		hotspotItems.clear();
		updateLocation();
		for (Object record : app.getAddressTable().getAll().values()) {
			HotspotListItem item = new HotspotListItem((AddressRecord) record);
			if (((AddressRecord) record).editable.intValue() != PreapprovedDao.EDITABLE_HIDDEN && ((AddressRecord) record).editable.intValue() != PreapprovedDao.EDITABLE_SHARED && (!listFilterActive || (item.label + "\n" + item.hotspot.SSID + "\n" + item.hotspot.address).toLowerCase().contains(listFilter))) {
				hotspotItems.add(item);
			}
		}
		final Comparator order = listOrder.getComparator(this);
		Collections.sort(hotspotItems, new Comparator<HotspotListItem>() {
			public int compare(HotspotListItem a, HotspotListItem b) {
				return order.compare(a.hotspot, b.hotspot);
			}
		});
		((ArrayAdapter) networkList.getAdapter()).notifyDataSetChanged();
		((ArrayAdapter) hotspotList.getAdapter()).notifyDataSetChanged();
		HotspotListItem detailed = detailItem != null ? findListItem(detailItem.hotspot) : null;
		if (detailed != null && detailLayout.getVisibility() == View.VISIBLE) {
			openListItem(detailed, false);
		}
	}

	/** onClick of the list panel's Networks button. */
	public void btnListNetworks(View view) {
		networkList.setVisibility(View.VISIBLE);
		hotspotList.setVisibility(View.GONE);
	}

	/** onClick of the list panel's Hotspots button. */
	public void btnListHotspots(View view) {
		networkList.setVisibility(View.GONE);
		hotspotList.setVisibility(View.VISIBLE);
	}

	/** A swipe over the list panel (SwipeGestureListener): next shows the hotspots, else the networks. */
	void swipePanel(boolean next) {
		if (next) {
			btnListHotspots(null);
		} else {
			btnListNetworks(null);
		}
	}

	/** onClick of the list panel's Filter button: asks for the text the hotspots are filtered by. */
	public void btnListFilter(View view) {
		showSearch(listFilter, new SearchConfirmClickListener(this));
	}

	/** Shows the search box over the page with text; its button runs onConfirm, which closes it with dismissDialog. */
	void showSearch(String text, View.OnClickListener onConfirm) {
		((TextView) findViewById(R.id.search_box)).setText(text);
		findViewById(R.id.search_ok).setOnClickListener(onConfirm);
		findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
	}

	/** Shows the hotspot list with only the hotspots whose label, SSID or address holds listFilter. */
	void applyListFilter() {
		updateListPanel();
		btnListHotspots(null);
	}

	/** Closes the dialog that holds view: the open Dialog, or the search box over the page. */
	void dismissDialog(View view) {
		if (dialog != null && view != null && view.getRootView() == dialog.getWindow().getDecorView()) {
			dialog.dismiss();
			dialog = null;
		} else {
			findViewById(R.id.search_layout).setVisibility(View.GONE);
		}
	}

	void showConfirmDialog(Integer title, Integer message, Integer confirm, View.OnClickListener onConfirm) {
		Dialog d = openDialog(R.layout.confirm);
		d.setCancelable(true);
		((TextView) d.findViewById(R.id.confirm_title)).setText(title.intValue());
		((TextView) d.findViewById(R.id.confirm_message)).setText(message.intValue());
		((TextView) d.findViewById(R.id.confirm_ok)).setText(confirm.intValue());
		d.findViewById(R.id.confirm_ok).setOnClickListener(onConfirm);
		d.findViewById(R.id.confirm_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissDialog(v);
			}
		});
		d.show();
	}

	void showMessage(Integer message) {
		Toast.makeText(this, message.intValue(), Toast.LENGTH_LONG).show();
	}

	/** Joins the tapped network of the scan. */
	void connectTo(View view, NetworkItem item) {
		join(item.network, "");
	}

	/** Joins the hotspot's network, with its stored key, when its SSID is in the scan. */
	void connect(HotspotListItem item) {
		for (Object network : app.getWifiHelper().getScanEntries(false)) {
			if (((KnownBssid) network).ssid.equals(item.hotspot.SSID)) {
				join((KnownBssid) network, item.password);
				return;
			}
		}
		showMessage(R.string.hotspot_not_in_range);
	}

	/**
	 * Joins network through its saved configuration, or with a new one holding password; a secured
	 * network with neither asks for the password first.
	 */
	void join(final KnownBssid network, String password) {
		WifiHelper wifi = app.getWifiHelper();
		SavedNetwork saved = wifi.findSavedNetwork(network.bssid, network.ssid);
		if (saved != null && password.length() == 0) {
			wifi.connectToSavedNetwork(saved);
		} else if (password.length() > 0 || network.security.equals("Open")) {
			wifi.associateNetwork(network.bssid, network.ssid, password);
		} else {
			final Dialog d = openDialog(R.layout.network_password);
			d.setCancelable(true);
			((TextView) d.findViewById(R.id.password_title)).setText(network.ssid);
			final EditText input = (EditText) d.findViewById(R.id.network_password);
			input.setOnTouchListener(new FocusTouchListener(this));
			d.findViewById(R.id.password_show).setOnClickListener(new PasswordToggleListener(this, input));
			d.findViewById(R.id.password_connect).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismissDialog(v);
					if (input.getText().length() > 0) {
						join(network, input.getText().toString());
					}
				}
			});
			d.show();
			return;
		}
		Toast.makeText(this, getString(R.string.connecting, network.ssid), Toast.LENGTH_LONG).show();
		// busy while the platform joins; HideProgressRunnable hides it again
		showProgress();
		handler.postDelayed(new HideProgressRunnable(this), 5000L);
	}

	/** Shows the hotspot in the detail panel, with buttons to connect and for its options; show brings the panel up. */
	void openListItem(HotspotListItem item, Boolean show) {
		ViewGroup detail = (ViewGroup) detailLayout;
		detailItem = item;
		detail.removeAllViews();
		View page = LayoutInflater.from(this).inflate(R.layout.hotspot_detail, detail, false);
		((TextView) page.findViewById(R.id.detail_name)).setText(item.label);
		((TextView) page.findViewById(R.id.detail_ssid)).setText(item.hotspot.SSID);
		((TextView) page.findViewById(R.id.detail_address)).setText(item.hotspot.address);
		page.findViewById(R.id.detail_connect).setOnClickListener(new ConnectClickListener(this, item));
		page.findViewById(R.id.detail_options).setOnClickListener(new InfoOptionsClickListener(this, item));
		detail.addView(page);
		if (show) {
			listLayout.setVisibility(View.GONE);
			detailLayout.setVisibility(View.VISIBLE);
		}
	}

	private HotspotListItem findListItem(BxLibrary.Hotspot hotspot) {
		for (HotspotListItem item : hotspotItems) {
			if (item.hotspot.id.equals(hotspot.id)) {
				return item;
			}
		}
		return null;
	}

	/** The action button of a hotspot's row: a popup by it to connect or for the hotspot's options. */
	void runHotspotAction(View view, BxLibrary.Hotspot hotspot) {
		HotspotListItem item = findListItem(hotspot);
		closePopup();
		View content = LayoutInflater.from(this).inflate(R.layout.hotspot_popup, null);
		content.findViewById(R.id.popup_connect).setOnClickListener(new ConnectClickListener(this, item));
		content.findViewById(R.id.popup_options).setOnClickListener(new HotspotOptionClickListener(this, item));
		popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.showAsDropDown(view);
	}

	void closePopup() {
		if (popup != null) {
			popup.dismiss();
			popup = null;
		}
	}

	/** A hotspot's options: connect to it, forget its saved network, or edit it. */
	void showHotspotOptions(View view, final BxLibrary.Hotspot hotspot) {
		final Integer[] options = { R.string.hotspot_connect, R.string.forget_network, R.string.hotspot_edit };
		showPopupMenu(view, options, new MenuItemListener(this) {
			public void onItemSelected(Integer position) {
				if (options[position].intValue() == R.string.hotspot_connect) {
					connect(findListItem(hotspot));
				} else if (options[position].intValue() == R.string.hotspot_edit) {
					try {
						openEditor(findListItem(hotspot));
					} catch (java.io.UnsupportedEncodingException ex) {
						Log.error(ex);
					}
				} else {
					app.getWifiHelper().forgetNetwork("", hotspot.SSID);
					updateListPanel();
				}
			}
		});
	}

	/** onClick of the detail panel's Options button: the options of the hotspot on the view's tag. */
	public void btnListHotspotInfoOptions(View view) {
		showHotspotOptions(view, (BxLibrary.Hotspot) view.getTag());
	}

	/** Shows the strings ids as a menu by anchor; a tap runs listener with the entry's position (PopupItemClickListener). */
	void showPopupMenu(View anchor, Integer[] ids, MenuItemListener listener) {
		ArrayList<PopupItem> items = new ArrayList<PopupItem>();
		for (Integer id : ids) {
			items.add(new PopupItem(getString(id.intValue())));
		}
		ListView list = (ListView) LayoutInflater.from(this).inflate(R.layout.popup_menu, null);
		list.setAdapter(new ArrayAdapter<PopupItem>(this, R.layout.popup_item, items));
		menu = new PopupWindow(list, (int) (240 * getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		list.setOnItemClickListener(new PopupItemClickListener(this, items, menu, listener));
		menu.showAsDropDown(anchor);
	}

	/** onClick of the list panel's menu button. */
	public void btnListMenu(View view) {
		showPopupMenu(view, LIST_MENU, new ListMenuActionListener(this, LIST_MENU, view));
	}

	/** Asks a camera scanner app for a QR code; onActivityResult joins the Wi-Fi network it names. */
	public void btnListScanQrCode(View view) {
		try {
			startActivityForResult(new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_MODE", "QR_CODE_MODE"), REQUEST_SCAN_QR_CODE);
		} catch (ActivityNotFoundException e) {
			showMessage(R.string.no_qr_scanner);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SCAN_QR_CODE && resultCode == RESULT_OK && data != null) {
			joinQrCode(data.getStringExtra("SCAN_RESULT"));
		}
	}

	/** Joins the network of a Wi-Fi QR code: WIFI:T:WPA;S:name;P:key;; with \ escaping the next character. */
	void joinQrCode(String code) {
		HashMap<String, String> fields = new HashMap<String, String>();
		if (code != null && code.startsWith("WIFI:")) {
			StringBuilder field = new StringBuilder();
			for (int i = 5; i < code.length(); i++) {
				char c = code.charAt(i);
				if (c == '\\' && i + 1 < code.length()) {
					field.append(code.charAt(++i));
				} else if (c == ';') {
					int colon = field.indexOf(":");
					if (colon > 0) {
						fields.put(field.substring(0, colon), field.substring(colon + 1));
					}
					field.setLength(0);
				} else {
					field.append(c);
				}
			}
		}
		String ssid = fields.get("S");
		if (ssid == null || ssid.length() == 0) {
			showMessage(R.string.qr_code_not_wifi);
			return;
		}
		String type = fields.containsKey("T") ? fields.get("T").toUpperCase() : "";
		String password = fields.containsKey("P") ? fields.get("P") : "";
		app.getWifiHelper().addAndConnect("", ssid, "true".equals(fields.get("H")), type.startsWith("WPA") ? "WPA" : type.equals("WEP") ? "WEP" : "Open", password);
		Toast.makeText(this, getString(R.string.connecting, ssid), Toast.LENGTH_LONG).show();
	}

	/** Removes every network saved on the device. */
	public void btnListForgetAll(View view) {
		WifiHelper wifi = app.getWifiHelper();
		for (Object network : wifi.getSavedNetworks()) {
			wifi.forgetNetwork(((SavedNetwork) network).bssid, ((SavedNetwork) network).ssid);
		}
		updateListPanel();
	}

	/** onClick of the drawer button of the tab bar. */
	public void btnOpenDrawer(View view) {
		drawerView.setVisibility(drawerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	void closeDrawer() {
		drawerView.setVisibility(View.GONE);
	}


	/** Ends every block of the connection history. */
	public void btnListUnblockAll(View view) {
		app.blacklistStore().unblockAll();
		updateListPanel();
	}

	/** Empties the connection history. */
	public void btnListClearHistory(View view) {
		app.blacklistStore().clearHistory();
		updateListPanel();
	}

	// ---- Map ----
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
	static final Integer[] MAP_MENU = { R.string.menu_satellite, R.string.menu_road_map, R.string.menu_download_hotspots, R.string.menu_scan_qr_code, R.string.menu_unblock_all, R.string.menu_forget_all, R.string.menu_clear_history };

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
		mapView.getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			public boolean onMarkerClick(Marker marker) {
				for (Map.Entry<Long, Marker> entry : visibleMarkers.entrySet()) {
					if (entry.getValue() == marker) {
						pendingHotspotId = entry.getKey();
					}
				}
				updateMapPanel();
				return true;
			}
		});
		mapView.getMap().moveCamera(CameraUpdateFactory.zoomTo(mapZoom));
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

	/** Reads the hotspot store (no regions or hidden rows) into hotspots; with redraw, the map panel is updated on the UI thread. */
	void reloadHotspots(Boolean redraw) {
		ArrayList<BxLibrary.Hotspot> loaded = new ArrayList<BxLibrary.Hotspot>();
		for (Object value : app.getAddressTable().getAll().values()) {
			AddressRecord record = (AddressRecord) value;
			if (record.editable.intValue() == PreapprovedDao.EDITABLE_HIDDEN || record.editable.intValue() == PreapprovedDao.EDITABLE_SHARED) {
				continue;
			}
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
			map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(app.getLocation().getLatitude(), app.getLocation().getLongitude())));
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
		cardMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(hotspot.latitude, hotspot.longitude)));
		cardMap.animateCamera(CameraUpdateFactory.zoomTo(16.0f));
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

	/** onClick of the map panel's search button: asks for a place. */
	public void btnMapSearch(View view) {
		showSearch(searchText, new SearchClickListener(this));
	}

	/** onClick of the map panel's Menu button: the map's entries, then the list's. */
	public void btnMapMenu(View view) {
		showPopupMenu(view, MAP_MENU, new MapMenuActionListener(this, MAP_MENU, view));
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

	// ---- Hotspot editor ----
	/** The editor shown over the panels, or null. */
	View editorView = null;
	/** String ids of the EAP methods and the phase 2 methods the editor offers; auth_none stores no phase 2. */
	static final Integer[] EDITOR_SECURITY = { R.string.eap_peap, R.string.eap_tls, R.string.eap_ttls, R.string.eap_pwd };
	static final Integer[] EDITOR_AUTH = { R.string.auth_none, R.string.auth_pap, R.string.auth_mschap, R.string.auth_mschapv2, R.string.auth_gtc };

	/**
	 * Shows the editor of a stored hotspot over the panels. The 802.1X rows show only for packed
	 * credentials, shown unpacked; an open hotspot has no password row, and a locked one keeps
	 * its key, so it has none either.
	 */
	void openEditor(HotspotListItem item) throws java.io.UnsupportedEncodingException {
		closeEditor();
		AddressRecord record = app.getAddressTable().getById(item.hotspot.id);
		Boolean keepPassword = record != null && record.editable.intValue() == PreapprovedDao.EDITABLE_LOCKED;
		Boolean packed = app.getConfig().credentialCodec().isEncoded(item.password);
		String[] fields = packed ? app.getConfig().credentialCodec().decode(item.password) : null;
		ViewGroup panels = (ViewGroup) listLayout.getParent();
		editorView = LayoutInflater.from(this).inflate(R.layout.hotspot_editor, panels, false);
		panels.addView(editorView);
		((TextView) findViewById(R.id.editor_name)).setText(item.label);
		((TextView) findViewById(R.id.editor_address)).setText(item.hotspot.address);
		EditText password = (EditText) findViewById(R.id.editor_password);
		password.setText(packed ? fields[4] : item.password);
		if (packed) {
			((TextView) findViewById(R.id.editor_security)).setText(fields[0]);
			((TextView) findViewById(R.id.editor_auth)).setText(fields[1].length() > 0 ? fields[1] : getString(R.string.auth_none));
			((TextView) findViewById(R.id.editor_user)).setText(fields[2]);
			((TextView) findViewById(R.id.editor_realm)).setText(fields[3]);
		}
		findViewById(R.id.editor_enterprise).setVisibility(packed ? View.VISIBLE : View.GONE);
		findViewById(R.id.editor_password_row).setVisibility(keepPassword || item.password.length() == 0 ? View.GONE : View.VISIBLE);
		findViewById(R.id.editor_show_password).setOnClickListener(new PasswordVisibilityListener(this, password));
		findViewById(R.id.editor_security).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPopupMenu(v, EDITOR_SECURITY, new EncryptionSpinnerListener(SpotWiFi.this, EDITOR_SECURITY));
			}
		});
		findViewById(R.id.editor_auth).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPopupMenu(v, EDITOR_AUTH, new AuthSpinnerListener(SpotWiFi.this, EDITOR_AUTH));
			}
		});
		findViewById(R.id.editor_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeEditor();
			}
		});
		findViewById(R.id.editor_save).setOnClickListener(new SaveHotspotClickListener(this, item, keepPassword));
	}

	void closeEditor() {
		if (editorView != null) {
			((ViewGroup) editorView.getParent()).removeView(editorView);
			editorView = null;
		}
	}

	/** @return the id of the hotspot selected on the map, 0 when none; a long, so that == compares the ids' values */
	long getSelectedHotspotId() {
		return selectedHotspotId;
	}

	/** Titles the window with the name of the current tab. */
	void updateTitle() {
		View tab = findViewById(currentTab);
		if (tab instanceof TextView) {
			setTitle(((TextView) tab).getText());
		}
	}
}
