/*
 * Turns system and app broadcasts into work on the shared AppContext. getManager decides whether
 * to act at all. When the app looks idle, it either records a 30-minute throttle stamp and goes
 * on, or removes a stored approved network, turns WiFi off and returns null. Otherwise it makes
 * sure BxLibrary is set up from saved settings. onReceive handles start, stop and action-received
 * intents at once, and adds every other intent to a static queue. That queue is drained by one
 * background AsyncTask at a time: _intentLock guards the queue and _pendingIntent, and
 * _receiveLock keeps the drain loops from overlapping.
 */
package com.telvelix.freedompopwifi;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.List;

public class BxReceiver extends BroadcastReceiver {
	/**
	 * Held by a worker for its whole drain loop, so intents are never processed by two workers at
	 * once.
	 */
	static final Object _receiveLock = new Object();
	/**
	 * Held only briefly, so onReceive can keep adding to the queue while a worker is busy.
	 */
	static final Object _intentLock = new Object();
	/**
	 * A null queue means no worker owns it, and the onReceive call that creates it is the one that
	 * starts a worker; it holds at most 128 entries.
	 */
	static LinkedList<Intent> _pendingIntents = null;
	/**
	 * The intent the worker is handling now; it lets onReceive skip a duplicate of a coalesced
	 * action that is already in progress.
	 */
	static Intent _pendingIntent = null;
	/**
	 * Server response time that already triggered a long-idle contact, so one stale time causes a
	 * single contact; it starts at 0 for each receiver instance.
	 */
	Long _serverLastResponseTime = 0L;
	/**
	 * 12 hours is 43,200,000 ms.
	 */
	Long _serverInterval = 1000 * 60 * 60 * 12L;	// 12 hours
	/**
	 * Bound to the main looper, so the delayed boot task runs on the main thread even though the
	 * worker thread posts it.
	 */
	Handler _handler = new Handler(Looper.getMainLooper());
	
	/**
	 * DONT_KILL_APP changes the component state without stopping the process; any failure is
	 * logged, not thrown.
	 */
	public static void enable()
	{
		try
		{
			Log.info("Enable receiver");
			ComponentName receiver = new ComponentName(AppContext.getContext().getApplicationContext(), BxReceiver.class);
			PackageManager pm = AppContext.getContext().getPackageManager();
			pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				        PackageManager.DONT_KILL_APP);
		}
		catch (Throwable ex)
		{
			Log.error(ex);
		}
	}
	
	/**
	 * Once disabled, broadcasts declared for this component are no longer delivered to it.
	 */
	public static void disable()
	{
		try
		{
			Log.info("Disable receiver");
			ComponentName receiver = new ComponentName(AppContext.getContext().getApplicationContext(), BxReceiver.class);
			PackageManager pm = AppContext.getContext().getPackageManager();
			pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				        PackageManager.DONT_KILL_APP);
		}
		catch (Throwable ex)
		{
			Log.error(ex);
		}
	}
	
	/**
	 * Returns the AppContext to act on, or null when onReceive should drop the broadcast.
	 */
	public static AppContext getManager(Context context, Intent intent)
	{
		try
		{
			// Prevent receiver from loading WiFi Manager if service is not running
			Boolean idle = false;
			if (AppContext.getInstance() == null || !BxService.isServiceRunning(context))
				idle = true;
			
			// If boot completed, initialize library
			if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
				idle = false;
			
			// If not fully initialized, do minimal processing
			if (idle)
			{
				String appName = context.getPackageName();
				// The preferences file is named after the package, except that this one package
				// name maps to a different file name.
				if (appName.equals("com.bandwidthx.spotwifi")) appName = "BandwidthX";
				SharedPreferences preferences = context.getSharedPreferences(appName, 0);
				SharedPreferences.Editor editor = preferences.edit();
				
				// Throttle for idle calls, 30 minutes = 1,800,000 ms. If the last stamp is T, a
				// call at T+10 min takes the removal branch and returns null, while a call at T+31
				// min rewrites the stamp and goes on to full initialization.
				Long lastCall = preferences.getLong("ReceiverStartTicks", 0L);
				Long receiverInterval = 1000 * 60 * 30L;
				
				// If enough time has elapsed since the last call to receiver
				if (System.currentTimeMillis() - lastCall >= receiverInterval)
				{
					editor.putLong("ReceiverStartTicks", System.currentTimeMillis());
					editor.commit();
				}
				else
				{
					// Wait period hasn't elapsed since the last call
					
					// Remove networks
					String xssid = preferences.getString("ApprovedSSID", "");
					// A non-empty encrypted value overrides ApprovedSSID; if decryption throws,
					// the error is logged and the plain value is kept.
					if (preferences.getString("XApprovedSSID", "").length() > 0)
					{
						try
						{
							xssid = CipherUtil.decrypt(CipherUtil.getDefaultKey(), preferences.getString("XApprovedSSID", ""), false); 
						}
						catch (Exception kex)
						{
							Log.error(kex, false);
						}
					}
					Boolean xcreated = preferences.getBoolean("ApprovedCreated", false);
					Boolean xmanaged = preferences.getBoolean("ApprovedManaged", false);
					// ReceiverApprovedTicks remembers which approval was already removed, so each
					// approval is removed at most once; a new ApprovedTicks value allows removal
					// again.
					Long xticks = preferences.getLong("ApprovedTicks", 0L);
					Long xrticks = preferences.getLong("ReceiverApprovedTicks", 0L);
					
					// If the approved network was created and managed and not yet removed
					if (xssid.length() > 0 && xcreated && xmanaged && !xticks.equals(xrticks))
					{
						// Set timestamps
						editor.putLong("ReceiverApprovedTicks", xticks);
						editor.putLong("EnabledWifiTicks", 0L);
						editor.commit();
						
						// Remove the approved network
						WifiManager nets = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
						// Configured SSIDs are stored in double quotes, so the name is quoted
						// before the case-insensitive compare.
						String ssid = "\"" + xssid + "\"";
						List<WifiConfiguration> configuredNetworks = nets.getConfiguredNetworks();
						// The list can be null, and then nothing is removed, although WiFi is
						// still disabled.
						if (configuredNetworks != null) { 
							for (WifiConfiguration configuredNetwork : configuredNetworks)
							{
								String cssid = configuredNetwork.SSID != null ? configuredNetwork.SSID : "";
								if (cssid.equalsIgnoreCase(ssid))
								{
									// Only the first matching entry is removed, and the change is
									// then saved.
									nets.removeNetwork(configuredNetwork.networkId);
									nets.saveConfiguration();
									
									break;
								}
							}
						}
						
						// Disable WiFi as well
						nets.setWifiEnabled(false);
					}
					
					// Reached on every idle call inside the throttle window, whether or not a
					// network was removed.
					return null;
				}
			}
		}
		catch (Throwable ex)
		{
		}
		
		// Exceptions in the idle check are swallowed and lead here, to full initialization.
		AppContext app = AppContext.getInstance(context);
		
		try
		{
			// Ensure that library is initialized
			String token = app.getSettings().getString("bx_app_token", "");
			// The library is built only when a token is stored and it is not yet initialized. For
			// each option, only the exact string "false" disables it, and any other value enables
			// it.
			if (token.length() > 0 && !BxLibrary.isInitialized(context))
			{
				BxLibrary library = new BxLibrary(context, token, false);
				
				String username = app.getSettings().getString("bx_username", "");
				String password = app.getSettings().getString("bx_password", "");
				if (username.length() > 0)
					library.setCredentials(username, password);
				
				String spc = app.getSettings().getString("bx_enable_radio_management", "true");
				String cps = app.getSettings().getString("bx_enable_captive_sign_in", "true");
				String own = app.getSettings().getString("bx_obey_wifi_sleep_policy", "false");
				String hsd = app.getSettings().getString("bx_discover_open_hotspots", "false");
				
				if (spc.equals("false"))
					library.enableRadioManagement(false);
				else
					library.enableRadioManagement(true);
				
				if (cps.equals("false"))
					library.enableCaptiveSignIn(false);
				else
					library.enableCaptiveSignIn(true);
				
				if (own.equals("false"))
					library.obeyWifiSleepPolicy(false);
				else
					library.obeyWifiSleepPolicy(true);
				
				if (hsd.equals("false"))
					library.enableHotspotDiscovery(false);
				else
					library.enableHotspotDiscovery(true);
				
				// The library starts only when bx_start is exactly "true", which is also the
				// default.
				if (app.getSettings().getString("bx_start", "true").equals("true"))
					library.start();
				
				if (intent != null && intent.getAction() != null)
					Log.info("INTENT: Initialized " + intent.getAction());
			}
			
			// If library is not initialized, check if receiver can start it
			if (BxLibrary.getLibrary() == null && BxLibrary.isInitialized(context))
			{
				String apptoken = app.getPreferences().getString("AppToken", "");
				
				if (apptoken.length() > 0)
					new BxLibrary(context, apptoken, false);
			}
		}
		catch (Throwable ex)
		{
			Log.error(ex, false);
		}
		
		// If still initializing, do not process request
		try
		{
			// While the connection is INITIALIZING the caller gets null and ignores the broadcast;
			// if this check throws, app is returned unchanged.
			if (app.getConnection().getConnectedState() == BxApproval.ConnectedState.INITIALIZING)
				app = null;
		}
		catch (Throwable ex)
		{
		}
		
		return app;
	}
	
	/**
	 * Posted by the worker 60 seconds after a boot intent; it contacts the server and runs pending
	 * requests, logging any error.
	 */
	Runnable bootCompleted = new Runnable()
	{
		public void run() {
			try
			{
				AppContext manager = AppContext.getInstance();
				Log.info("Contact server after reboot");
				manager.getServer().contactServer(true);
				manager.getServer().runPending();
			}
			catch (Throwable ex)
			{
				Log.error(ex, false);
			}
		}
	};

	@Override
	public void onReceive(final Context context, final Intent intent) {
		try
		{
			Log.debug("UI");
			
			// Null here means the idle branch ran, or the connection is still initializing.
			final AppContext manager = getManager(context, intent);
			if (manager == null) return;
			
			// Respond to requests to start or stop library
			if (intent != null && intent.getAction() != null)
			{
				// These control actions are matched by suffix, so any action prefix qualifies;
				// they run synchronously and are never queued.
				if (intent.getAction().endsWith("ACTION_RECEIVED"))
				{
					String version = intent.getStringExtra("VERSION");
					if (version == null)
						version = "";
					String from = intent.getStringExtra("FROM");
					// An intent without FROM becomes "NA" and so always triggers a server contact.
					if (from == null)
						from = "NA";
					
					// Ensure that action does not originate from this application
					if (!from.equals(ForegroundApp.getPackageName()))
					{
						Log.info("INTENT: Action received in " + ForegroundApp.getPackageName() + " from " + from);
						manager.getServer().contactServer(true);
					}
					
					return;
				}
				else if (intent.getAction().endsWith("START_SERVICE"))
				{
					Log.info("INTENT: Start service");
					
					// Starting enables the service flag, lifts any timer suspension and launches
					// the service if it is not running.
					if (!manager.isServiceEnabled())
						manager.setServiceEnabled(true);

					manager.getTimers().clearSuspension();
					
					try
					{
						if (!BxService.isServiceRunning(context))
						{
							Log.info("Start service from Receiver.onReceive");
							BxService.startService(context);
						}
					}
					catch (Throwable ex)
					{
						Log.error(ex, false);
					}
					return;
				}
				else if (intent.getAction().endsWith("STOP_SERVICE"))
				{
					Log.info("INTENT: Stop service");

					if (manager.isServiceEnabled())
						manager.setServiceEnabled(false);
					
					// Long.MAX_VALUE is the exact value the worker checks before logging and
					// skipping queued intents.
					manager.getTimers().suspendUntil(Long.MAX_VALUE, 0);
					
					try
					{
						if (manager.getWifiHelper().isConnected())
						{
							AddressRecord area = manager.getAddressTable().getCurrentArea();
							// Disconnects only when the current area record has the default
							// editable value.
							if (area != null && area.editable == PreapprovedDao.EDITABLE_DEFAULT)
								manager.getConnection().disconnect(18010, 2L);
						}
						
						if (BxService.isServiceRunning(context))
						{
							Log.info("Stop service from Receiver.onReceive");
							BxService.stopService(context);
						}
					}
					catch (Throwable ex)
					{
						Log.error(ex, false);
					}
					
					return;
				}
			}
			
			// Save low priority intents
			Boolean execute = false;
			synchronized (_intentLock) {
				if (_pendingIntents == null)
				{
					_pendingIntents = new LinkedList<Intent>();
					execute = true;
				}
				
				// Enqueue intent if queue is not full
				if (_pendingIntents.size() < 128)
				{
					Boolean enqueue = true;
					String action = intent.getAction();
					
					// These frequent actions are coalesced: a new one is skipped if the same
					// action is in progress or already queued. For example, three RSSI changes in
					// a row with one already queued leave just that one. Other actions, such as
					// screen or boot, are always queued.
					if (action.equals(WifiManager.RSSI_CHANGED_ACTION) ||
						action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) ||
						action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) ||
						action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) ||
						action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
					{
						if (_pendingIntent != null && _pendingIntent.getAction().equals(action))
						{
							enqueue = false;
						}
						else
						{
							for (Intent pendingIntent : _pendingIntents)
							{
								if (pendingIntent.getAction().equals(action))
								{
									enqueue = false;
									break;
								}
							}
						}
					}
					
					if (enqueue)
						_pendingIntents.add(intent);
				}
			}
			
			// Process pending intents
			if (execute) new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					TaskTracker.start(this, "Receiver");
					
					synchronized (_receiveLock) {
						try
						{
							// Execute pending actions as they are added
							Integer loops = 1;
							while (true)
							{
								Intent intent2 = null;
								
								synchronized (_intentLock) {
									if (_pendingIntents == null)
										break;
									
									intent2 = _pendingIntents.poll();
									
									// The queue is set to null under the lock when empty, so any
									// later broadcast creates a new queue and a new worker instead
									// of adding to an abandoned one.
									if (intent2 == null)
									{
										_pendingIntents = null;
										break;
									}
									
									_pendingIntent = intent2;
								}
								
								loops++;
								
								// If any component is missing, the intent is dropped, and the
								// long-idle server check below is skipped for it.
								if (manager == null ||
									manager.getConnection() == null ||
									manager.getWifiHelper() == null ||
									manager.getServer() == null)
									continue;
		
								// Take action on boot completed
								if (intent2 != null && intent2.getAction() != null && intent2.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
								{
									Log.info("INTENT: Boot completed");

									// Run with a delay of 60 seconds
									_handler.postDelayed(bootCompleted, 60 * 1000L);
									
									// Initiate connection attempt
									if (manager.getApproval() != null)
										manager.getApproval().update();
								}
								
								// Suspension to Long.MAX_VALUE, set by STOP_SERVICE, only logs the
								// intent; other intents are handled only while the service is
								// enabled.
								if (manager.getTimers().getSuspendUntil() != Long.MAX_VALUE)
								{
									if (manager.isServiceEnabled())
									{
										try
										{
											// The service is restarted only if the library exists
											// and has been started.
											if (!BxService.isServiceRunning(context) && BxLibrary.getLibrary() != null && BxLibrary.getLibrary().getStartState() != BxLibrary.StartState.NOT_STARTED)
											{
												Log.info("Start service from Receiver.onReceive");
												BxService.startService(context);
											}
										}
										catch (Throwable ex)
										{
											Log.error(ex, false);
										}
											
										// Respond to different kinds of actions
										if (intent2 != null && intent2.getAction() != null)
										{
											if (intent2.getAction().equals(Intent.ACTION_SCREEN_ON))
											{
												// A screen event is dispatched only if the power
												// monitor agrees, which filters out events made
												// stale by a later change.
												if (manager.getPowerMonitor().isInteractive())
													WifiEventDispatcher.dispatchScreenOn();
											}
											else if (intent2.getAction().equals(Intent.ACTION_SCREEN_OFF))
											{
												if (!manager.getPowerMonitor().isInteractive())
													WifiEventDispatcher.dispatchScreenOff();
											}
											else if (intent2.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
											{
												// The getter's result is discarded, and the
												// timestamp is set statically.
												manager.getWifiHelper();
												WifiHelper.setCacheTimestamp(Clock.now());
												
												WifiEventDispatcher.dispatchScanResultsAvailable();
											}
											else if (intent2.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
											{
												SupplicantState supl_state = (SupplicantState) intent2.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
												
												// Maps the supplicant state to a detailed state;
												// DHCP is renewed when obtaining an address or after
												// a disconnect.
												NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(supl_state);
												
												intent2.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0x0);
												
												manager.getWifiHelper().refreshConnectionInfo();
												manager.getWifiHelper().resetDetailedState();
												
												manager.getTimers().refreshState();
												manager.getConnection().refresh();

												if (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR || detailedState == NetworkInfo.DetailedState.DISCONNECTED)
													manager.getDhcpClient().renew();
											}
											else if (intent2.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) ||
												intent2.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION))
											{
												manager.getWifiHelper().refreshConnectionInfo();
												manager.getWifiHelper().resetDetailedState();
												
												manager.getTimers().refreshState();
												manager.getConnection().refresh();
												manager.getCaptive().startCaptiveCheck();
												
												// On a connection, measure its capacity (a check already running goes on)
												if (manager.getWifiHelper().isNetworkConnected())
													manager.getSpeedTester().startOngoingCheck(0L);
												else
													WifiEventDispatcher.dispatchDisconnected();
												
												// Only the supplicant connection change also
												// dispatches a network-state event.
												if (intent2.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION))
													WifiEventDispatcher.dispatchNetworkStateChanged();
											}
											else if (intent2.getAction().equals(WifiManager.RSSI_CHANGED_ACTION))
											{
												try
												{
													WifiManager wifi2 = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
													if (wifi2 != null && wifi2.getConnectionInfo() != null)
													{
														// RSSI is read from WifiManager, not from the
														// intent, and any error is ignored.
														int rssi = wifi2.getConnectionInfo().getRssi();
														manager.getWifiHelper().refreshConnectionInfo();
														WifiEventDispatcher.dispatchRssiChanged(rssi);
													}
												}
												catch (Throwable e) {
													// ignore
												}
											}
										}
									}
								}
								else
								{
									Log.info("INTENT: Suspended " + intent2.getAction());
								}
								
								// Contact server if the last response is older than the server interval
								if (manager.getServer().getLastResponseTime() > _serverLastResponseTime && manager.getServer().getLastResponseTime() < Clock.now() - _serverInterval)
								{
									_serverLastResponseTime = manager.getServer().getLastResponseTime();
									
									Log.info("Contact server after long idle");
									manager.getServer().contactServer(true);
								}
							}
						} catch (Throwable ex)
						{
							Log.error(ex);
							// The queue is this worker's: release it, with any intents left, so that
							// the next broadcast starts a new worker
							synchronized (_intentLock) {
								_pendingIntents = null;
							}
						}
					}
					
					synchronized (_intentLock) {
						try
						{
							// Ensure all pending intents were processed
							if (_pendingIntents != null && _pendingIntents.size() == 0)
								_pendingIntents = null;
							// Clears the in-progress marker, so coalescing no longer compares
							// against the finished intent.
							_pendingIntent = null;
						} catch (Throwable ex)
						{
							Log.error(ex);
						}
					}
					
					// Reached even after a drain-loop exception, because that exception is caught
					// inside.
					TaskTracker.finish(this);
					return null;
				}
			}.execute();
		} catch (Throwable ex)
		{
			Log.error(ex, false);
		}
	}
}
