package com.telvelix.freedompopwifi;

import android.content.Context;

/**
 * The app singleton: holds the application context and the app's shared objects.
 */
public class AppContext {
	private static Context context = null;
	private static AppContext instance = null;

	private AppContext(Context ctx) {
	}

	/** Sets up the application context and the singleton once. */
	public static synchronized AppContext initialize(Context ctx) {
		if (instance == null) {
			context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
			instance = new AppContext(context);
		}
		return instance;
	}

	/** @return the singleton, created with the given context when there is none yet */
	public static AppContext getInstance(Context ctx) {
		return initialize(ctx);
	}

	/** @return the singleton, or null before it is created */
	public static AppContext getInstance() {
		return instance;
	}

	/** @return the application context */
	public static Context getContext() {
		return context;
	}

	// ---- Stores: database, tables, preferences, settings, features ----
	private DatabaseHelper databaseHelper = null;
	private Preferences preferences = null;
	private AppState appState = null;
	private RecoveryManager recoveryManager = null;

	/** @return the one database helper, which creates and opens the tables */
	public synchronized DatabaseHelper getDatabaseHelper() {
		if (databaseHelper == null)
			databaseHelper = new DatabaseHelper(this);
		return databaseHelper;
	}

	public synchronized Preferences getPreferences() {
		if (preferences == null)
			preferences = new Preferences(context);
		return preferences;
	}

	/** @return the string-keyed settings */
	public SettingsTable getSettings() {
		return getDatabaseHelper().getSettingsTable();
	}

	/** @return the numbered options */
	public ConfigTable getFeatures() {
		return getDatabaseHelper().getConfigTable();
	}

	public FrequentsTable getFrequentsTable() {
		return getDatabaseHelper().getFrequentsTable();
	}

	/** @return the preapproved hotspots store */
	public PreapprovedDao getAddressTable() {
		return getDatabaseHelper().getPreapprovedDao();
	}

	/** @return the store of network positions */
	public NetworksTable getLocations() {
		return getDatabaseHelper().getNetworksTable();
	}

	public SessionsTable getSessionManager() {
		return getDatabaseHelper().getSessionsTable();
	}

	public synchronized RecoveryManager getRecoveryManager() {
		if (recoveryManager == null)
			recoveryManager = new RecoveryManager(this);
		return recoveryManager;
	}

	public synchronized AppState getAppState() {
		if (appState == null)
			appState = new AppState();
		return appState;
	}


	// ---- Wi-Fi layer and event bus ----
	private WifiHelper wifiHelper = null;
	private TrustedNetworks trustedNetworks = null;
	private SignalLimits signalLimits = null;
	private PowerMonitor powerMonitor = null;

	/** @return the app's one Wi-Fi layer */
	public synchronized WifiHelper getWifiHelper() {
		if (wifiHelper == null) wifiHelper = new WifiHelper(this);
		return wifiHelper;
	}

	public synchronized TrustedNetworks getTrustedNetworks() {
		if (trustedNetworks == null) trustedNetworks = new TrustedNetworks(this);
		return trustedNetworks;
	}

	public synchronized SignalLimits getSignalLimits() {
		if (signalLimits == null) signalLimits = new SignalLimits();
		return signalLimits;
	}

	public synchronized PowerMonitor getPowerMonitor() {
		if (powerMonitor == null) powerMonitor = new PowerMonitor(this);
		return powerMonitor;
	}

	/** @return true while this is the app's live singleton; events and UI refreshes stop otherwise */
	public Boolean isActive() {
		return instance == this;
	}

	// ---- Program start, screens, config, location, account ----
	private LocationTracker location = null;
	private AppConfig config = null;

	/** @return the config_* values and the shipped texts */
	public synchronized AppConfig getConfig() {
		if (config == null)
			config = new AppConfig(this);
		return config;
	}

	/** @return the account, with its state */
	public AccountsTable getAccount() {
		return getDatabaseHelper().getAccountsTable();
	}

	/** @return the device's position and the address of a position */
	public synchronized LocationTracker getLocation() {
		if (location == null)
			location = new LocationTracker(this);
		return location;
	}

	// ---- Service, broadcasts, permissions, notifications, states ----
	private static long instanceCount = 0L;
	/** Serial of this instance: tells a replaced singleton from the one fetched before. */
	private final long instanceTicks = ++instanceCount;
	/** Hands this instance to the event bus, whose dispatches run while it is the live one. */
	private final WifiEventDispatcher eventDispatcher = new WifiEventDispatcher(this);
	private NotificationQueue notifications = null;
	private SuspensionTimer timers = null;
	private ConnectionState connection = null;
	private BxApproval approval = null;
	private ServerClient server = null;
	private DhcpClient dhcpClient = null;

	/** @return the serial of the current singleton, 0 when there is none */
	public static synchronized long getInstanceTicks() {
		return instance != null ? instance.instanceTicks : 0L;
	}

	/** Writes the stores out and lets go of this singleton; the next getInstance(Context) makes a new one. */
	public void release() {
		if (databaseHelper != null) {
			databaseHelper.flushTables();
			databaseHelper.dispose();
		}
		synchronized (AppContext.class) {
			if (instance == this)
				instance = null;
		}
	}

	/** @return true unless the user stopped the background service */
	public Boolean isServiceEnabled() {
		return getSettings().getBoolean("ServiceEnabled", true);
	}

	public void setServiceEnabled(Boolean enabled) {
		getSettings().putBoolean("ServiceEnabled", enabled);
		getSettings().save();
	}

	/** @return the event logger, which keeps each event and queues it for notification */
	public EventsTable getEventLogger() {
		return getDatabaseHelper().getEventsTable();
	}

	public synchronized NotificationQueue getNotifications() {
		if (notifications == null) notifications = new NotificationQueue(this);
		return notifications;
	}

	/** @return the suspension of the background work */
	public synchronized SuspensionTimer getTimers() {
		if (timers == null) timers = new SuspensionTimer(this);
		return timers;
	}

	public synchronized ConnectionState getConnection() {
		if (connection == null) connection = new ConnectionState(this);
		return connection;
	}

	/** @return the auto-connect engine */
	public synchronized BxApproval getApproval() {
		if (approval == null) approval = new BxApproval(this);
		return approval;
	}

	public synchronized ServerClient getServer() {
		if (server == null) server = new ServerClient(this);
		return server;
	}

	public synchronized DhcpClient getDhcpClient() {
		if (dhcpClient == null) dhcpClient = new DhcpClient();
		return dhcpClient;
	}

	// ---- Auto-connect engine ----
	private SystemMonitor systemMonitor = null;
	private WifiController captive = null;

	public synchronized SystemMonitor getSystemMonitor() {
		if (systemMonitor == null) systemMonitor = new SystemMonitor(this);
		return systemMonitor;
	}

	/** @return the captive portal state */
	public synchronized WifiController getCaptive() {
		if (captive == null) captive = new WifiController(this);
		return captive;
	}

	/** @return the network the auto-connect engine approved: the config joined */
	public ApprovedWifi getCurrentConfig() {
		return getApproval().approvedWifi;
	}

	// ---- Server client, preapproval downloads ----
	private PreapprovalManager preapprovalManager = null;

	public synchronized PreapprovalManager getPreapprovalManager() {
		if (preapprovalManager == null)
			preapprovalManager = new PreapprovalManager(this);
		return preapprovalManager;
	}

	private WebRequests webRequests = null;
	private ListUtil listUtil = null;

	/** @return the client of the app's server */
	public synchronized WebRequests getWebRequests() {
		if (webRequests == null)
			webRequests = new WebRequests(this);
		return webRequests;
	}

	public TraderTable getTraderTable() {
		return getDatabaseHelper().getTraderTable();
	}

	public SignatureTable getSignatureTable() {
		return getDatabaseHelper().getSignatureTable();
	}

	public synchronized ListUtil getListUtil() {
		if (listUtil == null)
			listUtil = new ListUtil();
		return listUtil;
	}

	// ---- Server sync, push, remote actions, motion ----
	private GcmHandler messages = null;
	private ActivityListener activityListener = null;
	private AssetRequestHandler assets = null;

	/** @return the push messages' handler */
	public synchronized GcmHandler getMessages() {
		if (messages == null) messages = new GcmHandler(this);
		return messages;
	}

	/** @return the receiver of motion updates, which it hands to the event bus */
	public synchronized ActivityListener getActivityListener() {
		if (activityListener == null) activityListener = new ActivityListener();
		return activityListener;
	}

	/** @return the handler of the server's asset requests */
	public synchronized AssetRequestHandler getAssets() {
		if (assets == null) assets = new AssetRequestHandler(this);
		return assets;
	}

	// ---- Captive portal and checks ----
	private PingTester pingTester = null;
	private CellSignal cellSignal = null;

	/** @return the blacklist of access points (the devices table) */
	public DevicesTable blacklistStore() {
		return getDatabaseHelper().getDevicesTable();
	}

	public synchronized PingTester getPingTester() {
		if (pingTester == null) pingTester = new PingTester(this);
		return pingTester;
	}

	public synchronized CellSignal getCellSignal() {
		if (cellSignal == null) cellSignal = new CellSignal();
		return cellSignal;
	}

	// ---- Speed test ----
	private SpeedTester speedTester = null;
	private DeviceInfo device = null;
	private SpeedRecords speedRecords = null;

	/** @return the speed tester; made on first use, when it resumes a recording left on */
	public synchronized SpeedTester getSpeedTester() {
		if (speedTester == null)
			speedTester = new SpeedTester(this);
		return speedTester;
	}

	public synchronized DeviceInfo device() {
		if (device == null)
			device = new DeviceInfo(this);
		return device;
	}

	/** @return the speed records waiting for upload */
	public synchronized SpeedRecords speedRecords() {
		if (speedRecords == null)
			speedRecords = new SpeedRecords();
		return speedRecords;
	}

	/** Reads the Wi-Fi connection and its detailed state afresh, before a result is reported. */
	public void refreshStatus() {
		getWifiHelper().refreshConnectionInfo();
		getConnection().refresh();
	}

	// ---- Frequent networks ----
	private FrequentNetworks frequentNetworks = null;

	/** @return the learner of the networks often near, ticked by the service's work loop */
	public synchronized FrequentNetworks getFrequentNetworks() {
		if (frequentNetworks == null) {
			frequentNetworks = new FrequentNetworks(this);
			frequentNetworks.loadSettings();
		}
		return frequentNetworks;
	}
}
