/*
 * Runs the app's background service, which keeps two polling threads alive. The work thread calls
 * doWork at a pace set by how long the last pass took, by background state and by connectivity.
 * The slower sleep thread calls doWork only when sleep is enabled, and after each of its waits it
 * restarts the work thread. doWork is serialized by a shared lock: it refreshes the AppContext if
 * it was recreated, then ticks approval, frequent networks, pending server calls, notifications
 * and library callbacks. Static fields hold the live service and the notification state, so static
 * helpers act on whichever instance last started. Work suspension is a deadline kept in the app
 * timers.
 */
package com.telvelix.freedompopwifi;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.IBinder;
import android.os.SystemClock;

public class BxService extends Service {

	/**
	 * Set in onCreate and onStartCommand, and cleared in onDestroy only if it still points at the
	 * destroyed instance; restartWork and forceWork do nothing while it is null.
	 */
	private static BxService _service = null;

	static AppContext _manager = null;
	/**
	 * Instance ticks of the AppContext held in _manager; doWork compares them with
	 * AppContext.getInstanceTicks() to detect a recreated context.
	 */
	private static Long _managerTicks = 0L;

	private static Notification _notification = null;
	private static String _notificationClass = "";
	/** Posts what a ShowNotification event carries and cancels what a CancelNotification names. */
	private static WifiEventAdapter _notifier = null;

	/**
	 * Minimum gap in ms between two notification passes; checkNotifications returns without
	 * showing anything while the last show is more recent than this.
	 */
	private static Long _showNotificationDuration = 3000L;
	private static Long _showNotificationTicks = 0L;
	private static Long _notificationElapsed = 0L;

	private static Integer _notificationId = 10;
	private static Integer _notificationType = 0;
	private static Integer _notificationLevel = 0;
	private static String _notificationTitle = "";

	private static final Object _serviceLock = new Object();

	private BroadcastReceiver _receiver = null;

	private String _packageName = "";
	
	private Long _alarmInterval = 120000L;

	WorkThread _workThread = null;
	SleepThread _sleepThread = null;

	/**
	 * Clamp bounds for the foreground work delay, which is five times the length of the last
	 * doWork pass.
	 */
	Long _workMinForegroundInterval = 1000L;
	Long _workMaxForegroundInterval = 5000L;

	/**
	 * Delays that replace the foreground delay while the app is in the background, chosen by
	 * whether wifi is connected.
	 */
	Long _workBackgroundWifiInterval = 60000L;
	Long _workBackgroundMobileInterval = 120000L;

	/**
	 * Sleep thread waits when wifi is connected and when it is not; the mobile one is the upper
	 * cap for the feature-based wait.
	 */
	Long _sleepWifiInterval = 120000L;
	Long _sleepMobileInterval = 300000L;
	
	/**
	 * Lets approval be initialized once per service instance, before its first update in doWork.
	 */
	private Boolean _isApprovalInitialized = false;

	/**
	 * Values getNotificationTicks returns for ongoing, minimal-level and other notification modes.
	 */
	private Long _onGoingCancelNotificationTicks = 5000L;
	private Long _minimalsCancelNotificationTicks = 30000L;
	private Long _criticalsCancelNotificationTicks = 300000L;

	@Override
	public void onCreate() {

		try {

			AppContext.initialize(this);

				Log.setTag("Service");

				Log.debug("---  SERVICE created  ---------------------"); //$NON-NLS-1$
				Log.debug("Service package: " + this.getClass().getCanonicalName()); //$NON-NLS-1$

				_manager = AppContext.getInstance(this);
				_managerTicks = AppContext.getInstanceTicks();
				
				BxService._service = this;
				_manager.getMessages().register(_manager);
				// The notifier is static and is added only while it is null, so a recreated
				// service in the same process does not register a second listener that would post
				// each notification twice.
				if (_notifier == null) {
					_notifier = new WifiEventAdapter() {
						@Override
						public void onShowNotification(Integer id, Integer level, String message) {
							NotificationManager notifications = (NotificationManager) AppContext.getContext().getSystemService(NOTIFICATION_SERVICE);
							Notification.Builder builder = new Notification.Builder(AppContext.getContext()).setSmallIcon(android.R.drawable.ic_dialog_info)
									.setContentTitle(getNotificationTitle()).setContentText(message);
							// Android 8 (API 26) and later drop notifications that have no
							// channel, so an "events" channel is created before each post;
							// creating a channel whose id already exists is allowed.
							if (Build.VERSION.SDK_INT >= 26) {
								notifications.createNotificationChannel(new NotificationChannel("events", getNotificationTitle(), NotificationManager.IMPORTANCE_DEFAULT));
								builder.setChannelId("events");
							}
							notifications.notify(id, builder.build());
						}

						@Override
						public void onCancelNotification(Integer id, Integer level) {
							((NotificationManager) AppContext.getContext().getSystemService(NOTIFICATION_SERVICE)).cancel(id);
						}
					};
					WifiEventDispatcher.addListener(_notifier);
				}
				
				// Screen on/off, wifi scan, signal, supplicant, network state and connectivity
				// broadcasts all go to one BxReceiver, which is unregistered in onDestroy.
				IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				
				filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
				filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
				filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
				filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
				
				filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

				_receiver =  new BxReceiver();

				this.registerReceiver(_receiver, filter);

		} catch (Throwable e) {
			Log.error(e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {

		try {

			Log.setTag("Service");

			Log.debug("---  SERVICE started  ---------------------"); //$NON-NLS-1$
			SpotWiFi.refreshShown();

			_manager = AppContext.getInstance(this);
			
			BxService._service = this;
			
			_manager.getSettings().putBoolean("ServiceRunAtLeastOnce",true);
			_manager.getSettings().save();
			
			_notificationElapsed = 0L;
			
			// Goes to the foreground only when notifications are ongoing and a notification object
			// already exists.
			if (_manager.getNotifications().isOngoing() && _notification != null) {
				startForeground(_notificationId, _notification);
			}
			
			// Each thread is started only if none is held, so repeated start commands do not spawn
			// duplicates.
			if (_workThread == null) {
				startWork();
			}
			
			if (_sleepThread == null)
			{
				startSleep();
			}

			// returning START_STICKY handle restart
			return START_STICKY;

		} catch (Throwable e) {
			Log.error(e);
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {

		try {
			SpotWiFi.refreshShown();

			if (_manager != null) {
				_manager.getWifiHelper().unbindFromWifi();
			}

			// Interrupting ends each thread at its next sleep; the threads clear their own field
			// only if it still refers to them, so nulling it here first does not disturb them.
			stopWork();
			stopSleep();
			// A stopped service takes no more work (forceWork, restartWork).
			if (_service == this) {
				_service = null;
			}

			_notificationElapsed = 0L;

			if (_receiver != null) {
				unregisterReceiver(_receiver);
			}

			// An open screen of the app goes on with the AppContext: it is released only in the background.
			if (_manager != null && _manager.getAppState().isInBackground()) {

				_manager.release();
			}

			Log.debug("---  SERVICE destroyed  --------------------------------------"); //$NON-NLS-1$
			Log.flush();
		}

		catch (Throwable e) {

			Log.error(e);
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {

		return null;
	}

	public static void startService(Context context) {

		// The receiver is enabled before the start attempt, and stopService disables it after
		// stopping. Permissions are checked even when the start throws.
		BxReceiver.enable();

		try {
			Log.debug("Attempt to start " + BxService.class.getCanonicalName());
			context.startService(new Intent(context, BxService.class));

		} catch (Throwable e) {
			Log.error(e);
		}

		BxPermissions.checkPermissions(context);
	}

	public static void stopService(Context context) {

		try {
			Log.debug("Attempt to stop " + BxService.class.getCanonicalName());
			context.stopService(new Intent(context, BxService.class));
		} catch (Throwable e) {
			Log.error(e);
		}

		BxReceiver.disable();
	}

	public static Boolean isServiceRunning(Context context) {

		try {

			return isServiceRunning(context, context.getPackageName());

		} catch (Throwable e) {
		}

		return false;
	}

	/**
	 * A service matches when its process name equals the package name and its class name ends in
	 * "BxService". Any failure, including a missing ActivityManager, yields false.
	 */
	public static Boolean isServiceRunning(Context context, String packageName) {

		try {

			ActivityManager manager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);

			if (manager == null) {
				return false;
			}

			for (ActivityManager.RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {

				if (service.process.equalsIgnoreCase(packageName)
						&& service.service.getClassName()
								.endsWith("BxService")) { //$NON-NLS-1$
					return true;
				}
			}

		} catch (Throwable e) {
		}

		return false;
	}

	public static void setNotificationClass(String notificationClass) {

		Log.debug("Set notification class: " + notificationClass); //$NON-NLS-1$
		BxService._notificationClass = notificationClass;

		if (_manager != null) {
			_manager.getSettings().putString("NotificationClass", BxService._notificationClass); //$NON-NLS-1$
			_manager.getSettings().save();
		}
	}

	/**
	 * A name already held in memory is written to settings again, which persists it once _manager
	 * exists; otherwise the stored value is loaded, and an empty string stays empty.
	 */
	public static String getNotificationClass() {

		if (_notificationClass.length() > 0) {
			setNotificationClass(_notificationClass);

		} else if (_manager != null) {

			_notificationClass = _manager.getSettings().getString("NotificationClass", _notificationClass); //$NON-NLS-1$
		}

		return _notificationClass;
	}
	
	public static void setNotificationTitle(String notificationTitle) {

		BxService._notificationTitle = notificationTitle;

		if (_manager != null) {
			_manager.getSettings().putString("NotificationTitle", _notificationTitle); //$NON-NLS-1$
			_manager.getSettings().save();
		}
	}

	/**
	 * Same as getNotificationClass, except that an empty result falls back to "WiFi Monitor",
	 * which is also persisted.
	 */
	public static String getNotificationTitle() {

		if (_notificationTitle.length() > 0) {
			setNotificationTitle(_notificationTitle);

		} else if (_manager != null) {

			_notificationTitle = _manager.getSettings().getString("NotificationTitle", _notificationTitle); //$NON-NLS-1$
		}
		
		if (_notificationTitle.length() == 0)
		{
			setNotificationTitle("WiFi Monitor");
		}

		return _notificationTitle;
	}

	/**
	 * Ongoing notifications give 5000 ms; a level of at least MINIMAL gives 30000 ms; any other
	 * level gives 300000 ms.
	 */
	public Long getNotificationTicks() {

		if (_manager.getNotifications().isOngoing()) {
			return _onGoingCancelNotificationTicks;
		}

		if (_manager.getNotifications().getLevel() >= NotificationLevel.MINIMAL) {
			return _minimalsCancelNotificationTicks;
		}

		return _criticalsCancelNotificationTicks;
	}

	public static Boolean checkNotifications() {

		Boolean show = false;

		AppContext app = AppContext.getInstance();

		if (app != null) {

			String type = "";

			// Example: with the last show at 10000 ms, a call at 12000 is skipped (10000 < 9000 is
			// false), while a call at 13500 proceeds (10000 < 10500). One pass drains the queue
			// until next() returns null or "", showing each type whose level is at or below the
			// current level.
			if (_showNotificationTicks < (Clock.now() - _showNotificationDuration)) {

				for (type = app.getNotifications().next(); type != null
						&& type.length() > 0; type = app.getNotifications().next()) {

					Integer id = app.getNotifications().getType(type);
					String title = "";

					Integer level = app.getNotifications().getLevel(type);

					if (level <= app.getNotifications().getLevel()) {

						title = app.getNotifications().getText(type);

						_notificationType = id;
						_notificationLevel = level;
						_notificationElapsed = SystemClock.elapsedRealtime();

						_showNotificationTicks = Clock.now();
						show = true;

						// An id of 0 still counts as shown and updates the timing fields, but no
						// event is dispatched.
						if (id != 0) {
							// Broadcast custom event notification
							WifiEventDispatcher.dispatchShowNotification(id, level, title);
						}
					}
				}
			}
		}

		return (show);
	}

	public static void resumeWork() {

		AppContext.getInstance().getTimers().clearSuspension();
	}

	/**
	 * Only lengthens a suspension. With 10000 ms left, suspendWork(5000) does nothing, while
	 * suspendWork(20000) moves the deadline to now plus 20000.
	 */
	public static void suspendWork(Long ticks) {

		if (ticks > getWorkSuspension()) {
			AppContext.getInstance().getTimers().suspendUntil(Clock.now() + ticks, 0);
		}
	}

	public static Boolean isWorkSuspended() {

		return (getWorkSuspension() > 0);
	}

	public static Long getWorkSuspension() {

		Long until = AppContext.getInstance().getTimers().getSuspendUntil();
		if (until > Clock.now()) {
			return (until - Clock.now());
		}

		return 0L;
	}

	/**
	 * Acts only with a live service, work enabled and no work thread. Suspension is cleared first
	 * so the new thread works right after its initial 5 s wait.
	 */
	public static void restartWork() {
		if (_service != null) {
			if (_manager.getAppState().isWorkEnabled()) {
				if (_service._workThread == null) {
					Log.debug("Restart Work");

					resumeWork();
					_service.startWork();
				}
			}
		}
	}

	/**
	 * startWork(true) ignores isWorkEnabled but still starts nothing if a thread is held, so
	 * without stop the running thread is kept.
	 */
	public static void forceWork(Boolean stop) {

		if (_service != null) {

			if (stop) {
				_service.stopWork();
			}

			_service.startWork(true);
		}
	}

	public void startWork() {
		startWork(false);
	}

	/**
	 * The non-forced path always stops any current thread first and then starts a new one only if
	 * work is enabled.
	 */
	public void startWork(Boolean force) {
		if (force) {

			if (_workThread == null) {
				_workThread = new WorkThread(this);

				try {
					_workThread.start();
				} catch (Throwable e) {
				}
			}

		} else {

			if (_workThread != null) {
				stopWork();
			}

			if (_manager.getAppState().isWorkEnabled()) {

				if (_workThread == null) {
					_workThread = new WorkThread(this);

					try {
						_workThread.start();
					} catch (Throwable e) {
					}
				}
			}
		}
	}
	
	public void startSleep()
	{
		if (_sleepThread != null) {
			stopSleep();
		}
		
		if (_sleepThread == null) {
			_sleepThread = new SleepThread(this);

			try {
				_sleepThread.start();
			} catch (Throwable e) {
			}
		}
	}

	public void stopWork() {
		if (_workThread != null) {
			try {
				_workThread.interrupt();
			} catch (Throwable e) {
			}

			_workThread = null;
		}
	}
	
	public void stopSleep()
	{
		if (_sleepThread != null) {
			try {
				_sleepThread.interrupt();
			} catch (Throwable e) {
			}

			_sleepThread = null;
		}
	}

	/**
	 * Both the work and sleep threads call this, so the static lock keeps their passes from
	 * overlapping.
	 */
	public void doWork() {

		synchronized (_serviceLock) {

			if (AppContext.getInstance() == null) {
				Log.debug("Manager is null"); //$NON-NLS-1$

				_manager = AppContext.getInstance(this);
				_managerTicks = AppContext.getInstanceTicks();
			}

			// Different ticks mean the AppContext was recreated since it was cached, so the newer
			// instance is fetched.
			if (_managerTicks != AppContext.getInstanceTicks()) {
				Log.debug("Manager is out of sync"); //$NON-NLS-1$

				_manager = AppContext.getInstance(this);
				_managerTicks = AppContext.getInstanceTicks();

			}

			if (!_isApprovalInitialized) {
				_manager.getApproval().initialize();
				_isApprovalInitialized = true;
			}

			_manager.getApproval().update();
			_manager.getFrequentNetworks().tick();
			_manager.getServer().runPending();
			checkNotifications();

			BxLibrary.checkCallbacks();
			
			SQLiteDatabase.releaseMemory();
		}
	}
	
	public String getMemory(){
		
		String memory = "";
		
		try {
			Debug.MemoryInfo info = new Debug.MemoryInfo();
			Debug.getMemoryInfo(info);
			// Debug.MemoryInfo reports kB, so dividing by 1024.0 gives MB; e.g. 20480 kB prints as
			// 20.00 MB. Any failure returns "".
			memory = String.format("[Pss=%.2f MB, Pri=%.2f MB, Sha=%.2f MB]", (info.getTotalPss() / 1024.0), (info.getTotalPrivateDirty() / 1024.0), (info.getTotalSharedDirty() / 1024.0));
		}
		catch (Throwable e)
		{
		}
		
		return memory;
	}

	static class WorkThread extends Thread {

		final BxService service;

		WorkThread(BxService service) {
			this.service = service;
		}

		@Override
		public void run() {

			Log.setTag("Work");
			Log.debug("Start work thread");

			try {

				// The first pass waits 5 s after start.
				sleep(5000L);

				BxApproval.ConnectedState connected = BxService._manager.getConnection().getConnectedState();
				// The loop keeps running after work is disabled while the connection is scanning,
				// connecting, verifying or testing quality, so an attempt in progress is still
				// driven.
				while (BxService._manager.getAppState().isWorkEnabled() || 
					connected == BxApproval.ConnectedState.SCANNING ||
					connected == BxApproval.ConnectedState.CONNECTING ||
					connected == BxApproval.ConnectedState.VERIFYING ||
					connected == BxApproval.ConnectedState.TESTING_QUALITY){

					// While work is suspended the delay stays at the minimum, so the end of the
					// suspension is noticed within about a second.
					Long delay = service._workMinForegroundInterval;

					if (!BxService.isWorkSuspended()) {

						Long ticks = Clock.now();

						service.doWork();

						// Example: a 300 ms pass gives 1500 ms, a 100 ms pass gives 1000 ms and a
						// 2 s pass is capped at 5000 ms. Later rules override this in order:
						// background delay, then a fixed 30 s for feature 78, then 1 s when
						// notifications are urgent.
						delay = Math.min(service._workMaxForegroundInterval,
								Math.max(service._workMinForegroundInterval,
										5 * (Clock.now() - ticks)));

						if (BxService._manager.getAppState().isInBackground()) {
							if (BxService._manager.getWifiHelper().isNetworkConnected()
									|| BxService._manager.getWifiHelper().isConnected()) {
								delay = service._workBackgroundWifiInterval;
							} else {
								delay = service._workBackgroundMobileInterval;
							}
						}

						if (BxService._manager.getFeatures().isEnabled(
								Integer.valueOf(78))) {
							delay = 30000L;
						}

						if (BxService._manager.getNotifications().isUrgent()) {
							delay = 1000L;
						}

						Log.debug("Work thread "
								+ Long.toString(Clock.now() - ticks) + " ms"
								+ " (next in " + delay + " ms)");

					} else {

						Log.debug("Work suspended "
								+ Long.toString(BxService.getWorkSuspension()) + " ms");
					}

					sleep(delay);

					try {
						// After each sleep the thread exits if the service now holds a different
						// work thread, as after forceWork or a non-forced startWork.
						if (service._workThread != null) {
							if (service._workThread.getId() != getId()) {
								Log.debug("Work replaced");

								break;
							}
						}
					} catch (Throwable e) {
					}

					connected = BxService._manager.getConnection().getConnectedState();

				}

			} catch (InterruptedException e) {

			} catch (Throwable e) {
				Log.error(e);
			}

			try {

				// The field is cleared only if it still refers to this thread, so a replacement
				// that started meanwhile is not erased.
				if (service._workThread != null) {
					if (service._workThread.getId() == getId()) {
						service._workThread = null;
					}
				}

			} catch (Throwable e) {
			}

			Log.debug("End work thread");
			Log.flush();
		}
	}

	static class SleepThread extends Thread {

		final BxService service;

		SleepThread(BxService service) {
			this.service = service;
		}

		@Override
		public void run() {

			Log.setTag("Sleep");
			Log.debug("Start sleep thread");

			try {

				sleep(5000L);

				while (true) {

					// doWork runs only when sleep is enabled, but the wait and restartWork below
					// happen on every loop.
					if (BxService._manager.getAppState()
							.isSleepEnabled()) {

						if (!BxService.isWorkSuspended()) {

							Long ticks = Clock.now();

							service.doWork();

							Log.debug("Sleep thread "
									+ Long.toString(Clock.now() - ticks)
									+ " ms ");

						} else {

							Log.debug("Sleep suspended "
									+ Long.toString(BxService.getWorkSuspension()) + " ms");
						}
					}

					if (BxService._manager.getFeatures()
							.isEnabled(Integer.valueOf(78))) {
						sleep(30000L);

					} else if (BxService._manager.getWifiHelper()
							.isNetworkConnected()
							|| BxService._manager.getWifiHelper()
									.isConnected()) {
						sleep(service._sleepWifiInterval);

					} else {

						// On mobile, a feature 17 value below 300000 is used as the wait; e.g.
						// 60000 waits 60 s, while 400000 falls back to 300 s.
						if (BxService._manager.getConnection()
								.isMobileConnected()
								&& (BxService._manager.getFeatures()
										.getLong(Integer.valueOf(17)) < service._sleepMobileInterval)) {
							sleep(BxService._manager.getFeatures()
									.getLong(Integer.valueOf(17)));
						} else {
							sleep(service._sleepMobileInterval);
						}
					}

					// Revives the work thread after it has ended, for example once work is enabled
					// again.
					BxService.restartWork();
				}

			} catch (InterruptedException e) {

			} catch (Throwable e) {
				Log.error(e);
			}

			try {
				if (service._sleepThread != null
						&& service._sleepThread.getId() == getId()) {
					service._sleepThread = null;
				}
			} catch (Throwable e) {
			}

			Log.debug("End sleep thread");
			Log.flush();
		}
	}
}
