package com.telvelix.freedompopwifi;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The auto-connect engine: finds an approved network in the scan and connects to it.
 */
public class BxApproval {

    final AppContext appContext;

    /** The network approved last, and the config being joined (AppContext.getCurrentConfig()). */
    final ApprovedWifi approvedWifi;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The approval check's main-thread step. */
    final Runnable approvalRunnable;
    /** Polls for the association that the approval notification waits for. */
    final Runnable notifyAssociationRunnable;
    /** Ends a session on a hotspot whose time limit has passed. */
    final Runnable maxSecondsRunnable;
    /** Turns the radio off when the engine no longer needs it. */
    final Runnable radioOffRunnable = new Runnable() {
        public void run() {
            new DisableWifiTask(BxApproval.this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    // Delays of the approval check, in ms
    long speedCheckDelay = 2000L;
    long speedCheckRetry = 5000L;
    long speedCheckInterval = 30000L;
    long scoutDelay = 10000L;
    long busyRetryDelay = 1000L;
    long postapprovalDelay = 15000L;
    long postapprovalRetry = 30000L;
    long retryPauseDelay = 5000L;
    long approvalRetryDelay = 60000L;
    long screenCheckDelay = 5000L;
    long screenCheckRetry = 10000L;
    /** How long an auto-mode far check lasts. */
    Long signatureDelay = 120000L;
    /** How long any other check lasts. */
    Long preapprovedDelay = 60000L;
    /** The pause between two checks while no network is joined. */
    long checkInterval = 300000L;

    volatile long lastApprovalRequestTicks = 0L;
    volatile long lastScanTicks = 0L;
    volatile boolean periodicScanRunning = false;
    /** Set while the check's last scan came back empty. */
    volatile boolean approvalActive = false;
    /** Who asked for the connection in progress (the approved wifi), null for none. */
    volatile Object lastCaller = null;
    volatile Double lastLatitude = 0.0;
    volatile Double lastLongitude = 0.0;
    /** Set when the engine turned the radio off: it comes back on at the next screen-on. */
    volatile boolean screenOnFlag = false;

    private final ReentrantLock lock = new ReentrantLock();
    private volatile CheckType approvalState = CheckType.NONE;
    private volatile boolean manualPending = false;
    private volatile long enabledWifiTicks = 0L;
    private volatile long disabledTicks = 0L;
    private volatile long requestTicks = 0L;
    private volatile boolean screenOn = true;
    private volatile boolean interactive = true;
    /** Set while the screen is off: no periodic check starts. */
    private volatile boolean dirty = false;
    private String associatedSsid = "";
    private long associatedTicks = 0L;
    /** Hotspots whose session limit was reached: not joined again. */
    private final HashSet<Long> limitReached = new HashSet<Long>();

    public BxApproval(AppContext appContext) {
        this.appContext = appContext;
        approvedWifi = new ApprovedWifi(this);
        approvalRunnable = new ApprovalCheckRunnable(this);
        notifyAssociationRunnable = new NotifyAssociationScheduler(this);
        maxSecondsRunnable = new MaxSecondsScheduler(this);
    }

    /** Runs once before the service's first update: the last stored check position, no check. */
    public void initialize() {
        lastLatitude = appContext.getPreferences().getLong("PreapprovedLastLatitude", 0L) / 1e6;
        lastLongitude = appContext.getPreferences().getLong("PreapprovedLastLongitude", 0L) / 1e6;
        initState();
        KeepAliveTimer.reset();
    }

    /**
     * One round of the engine, run by the service's work loop: follows the screen and the
     * connected state, starts a check when none has run for checkInterval, and during a check
     * joins the best approved network in range.
     */
    public void update() {
        WifiHelper wifi = appContext.getWifiHelper();
        wifi.refreshConnectionInfo();
        followScreen();
        followState();
        if (isCheck(approvalState)) {
            onScanResultsReceived();
        } else if (wifi.isWifiEnabled() && !wifi.isAssociated() && !wifi.isAssociating() && !wifi.hasPendingConfig() && !isRequestPending(lastCaller)) {
            long idle = KeepAliveTimer.getElapsed();
            if (manualPending || (!dirty && (idle < 0 || idle >= checkInterval))) {
                // A check after a move of more than 16 km from the last check's place is a far check
                LocationTracker location = appContext.getLocation();
                boolean moved = (location.getLatitude() != 0.0 || location.getLongitude() != 0.0)
                        && location.distanceFrom(lastLatitude, lastLongitude) > 16000;
                startCheck(manualPending ? CheckType.MANUAL_CHECK : moved ? CheckType.FAR_CHECK : CheckType.NEAR_CHECK);
            } else if (disabledTicks > 0 && disabledTicks < Clock.now() - screenCheckDelay) {
                disableWifi();
            }
        }
    }

    /** Starts an approval check: a scan, then the check runnable. */
    void startCheck(CheckType type) {
        Log.info("APP Start approval check " + type);
        approvalState = type;
        appContext.getAddressTable().removeExpired();
        manualPending = false;
        approvalActive = false;
        lastApprovalRequestTicks = Clock.now();
        KeepAliveTimer.reset();
        periodicScanRunning = true;
        appContext.getWifiHelper().startScan();
        onScanResultsReceived();
        mainHandler.removeCallbacks(approvalRunnable);
        mainHandler.postDelayed(approvalRunnable, speedCheckDelay);
    }

    private static boolean isCheck(CheckType type) {
        return type == CheckType.MANUAL_CHECK || type == CheckType.NEAR_CHECK || type == CheckType.FAR_CHECK;
    }

    /**
     * Joins the best network in the scan that matches an approved or preapproved hotspot, unless
     * the device is on a network or a join is in progress.
     */
    @SuppressWarnings("unchecked")
    void onScanResultsReceived() {
        WifiHelper wifi = appContext.getWifiHelper();
        if (!wifi.isWifiEnabled() || wifi.isAssociated() || wifi.isAssociating() || isRequestPending(lastCaller)) {
            return;
        }
        PreapprovedDao table = appContext.getAddressTable();
        LocationTracker location = appContext.getLocation();
        Double latitude = location.getLatitude(), longitude = location.getLongitude();
        boolean located = latitude != 0.0 || longitude != 0.0;
        int minLevel = appContext.getFeatures().getInt(5);
        ArrayList<Candidate> candidates = new ArrayList<Candidate>();
        for (KnownBssid entry : (ArrayList<KnownBssid>) wifi.getScanEntries(false)) {
            // A preshared key joins open, WEP and WPA networks only
            if (entry.level < minLevel || entry.security.equalsIgnoreCase("EAP")) {
                continue;
            }
            AddressRecord record = table.findMatch(entry.bssid, entry.ssid, latitude, longitude, location.getAccuracy());
            if (record == null || limitReached.contains(record.id)) {
                continue;
            }
            boolean placed = record.latitude != 0.0 || record.longitude != 0.0;
            candidates.add(new Candidate(entry, record, located && placed
                    ? new Candidate.Location(GeoDistance.distance(latitude, longitude, record.latitude, record.longitude)) : null));
        }
        if (candidates.size() > 0) {
            Collections.sort(candidates, new SignalStrengthComparator(this));
            Candidate best = candidates.get(0);
            approve(approvalState, true, true, true, best.entry.bssid, best.entry.ssid, table.decodeString(best.record.presharedKey));
        }
    }

    /**
     * Approves a network. preapproved: it is looked up among the approved and preapproved
     * hotspots; connect: it is joined now with the key; notify: the approval notification follows
     * the association.
     */
    void approve(CheckType state, boolean preapproved, boolean connect, boolean notify, String bssid, String ssid, String key) {
        WifiHelper wifi = appContext.getWifiHelper();
        LocationTracker location = appContext.getLocation();
        AddressRecord record = appContext.getAddressTable().findMatch(bssid, ssid, location.getLatitude(), location.getLongitude(), location.getAccuracy());
        int type = ApprovedWifi.TYPE_MANUAL;
        if (preapproved && record != null) {
            type = record.editable == PreapprovedDao.EDITABLE_USER ? ApprovedWifi.TYPE_APPROVED : ApprovedWifi.TYPE_PREAPPROVED;
        }
        Integer signal = 0;
        for (Object entry : wifi.getScanEntries(false)) {
            if (((KnownBssid) entry).bssid.equalsIgnoreCase(bssid)) {
                signal = ((KnownBssid) entry).level;
            }
        }
        approvedWifi.set(type, bssid, ssid, record, signal);
        approvalState = state;
        lastApprovalRequestTicks = Clock.now();
        if (connect) {
            Log.info("APP Connecting to approved wifi \"" + ssid + "\" " + Log.mask(bssid));
            lastCaller = approvedWifi;
            requestTicks = Clock.now();
            setConnectedState(ConnectedState.CONNECTING);
            SavedNetwork saved = wifi.findSavedNetwork(bssid, ssid);
            if (saved != null) {
                wifi.connectToSavedNetwork(saved);
            } else if (wifi.addAndConnect(bssid, ssid, false, wifi.getSecurity(bssid, ssid), key)) {
                recordCreated(ssid, record != null);
            }
        }
        if (notify) {
            mainHandler.removeCallbacks(notifyAssociationRunnable);
            mainHandler.postDelayed(notifyAssociationRunnable, 1000);
        }
    }

    /** Notes the network the engine made, which BxReceiver removes while the service is not running. */
    private void recordCreated(String ssid, boolean managed) {
        Preferences prefs = appContext.getPreferences();
        String xssid = "";
        try {
            xssid = CipherUtil.encrypt(CipherUtil.getDefaultKey(), ssid, false);
        } catch (Exception e) {
            Log.error(e, false);
        }
        prefs.putString("XApprovedSSID", xssid);
        prefs.putString("ApprovedSSID", xssid.length() > 0 ? "" : ssid);
        prefs.putBoolean("ApprovedCreated", true);
        prefs.putBoolean("ApprovedManaged", managed);
        prefs.putLong("ApprovedTicks", Clock.now());
        prefs.commit();
    }

    /** @return true while the join asked for by caller has not associated within postapprovalRetry */
    boolean isRequestPending(Object caller) {
        return caller != null && caller == lastCaller && requestTicks > Clock.now() - postapprovalRetry
                && !appContext.getWifiHelper().isAssociated();
    }

    /** Reads the connected state from the Wi-Fi layer and hands a change on. */
    private void followState() {
        WifiHelper wifi = appContext.getWifiHelper();
        ConnectedState next;
        if (!wifi.isWifiEnabled()) {
            next = ConnectedState.NOT_CONNECTED;
        } else if (wifi.isAssociated()) {
            next = appContext.getConnection().isCaptivePortal() ? appContext.getConnection().getConnectedState() : wifi.isNetworkConnected() ? ConnectedState.CONNECTED : ConnectedState.VERIFYING;
        } else if (wifi.isAssociating() || isRequestPending(lastCaller)) {
            next = ConnectedState.CONNECTING;
        } else if (isCheck(approvalState)) {
            next = ConnectedState.SCANNING;
        } else {
            next = ConnectedState.NOT_CONNECTED;
        }
        setConnectedState(next);
    }

    /** Records the state (AppContext.getConnection()) and tells StateChangedTask the old and the new one. */
    void setConnectedState(ConnectedState next) {
        ConnectedState previous;
        synchronized (this) {
            previous = appContext.getConnection().getConnectedState();
            if (next == previous) {
                return;
            }
            appContext.getConnection().setConnectedState(next);
            if (next != ConnectedState.VERIFYING && next != ConnectedState.TESTING_QUALITY && next != ConnectedState.CONNECTED) {
                associatedSsid = "";
            }
        }
        if (next == ConnectedState.CONNECTED) {
            new CheckApprovedVisitedTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        new StateChangedTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, previous, next);
    }

    /** Once per association: the join is over, and the approved hotspot's session limit is timed. */
    void onAssociated() {
        String ssid = appContext.getWifiHelper().getSsid();
        synchronized (this) {
            if (ssid.length() == 0 || ssid.equalsIgnoreCase(associatedSsid)) {
                return;
            }
            associatedSsid = ssid;
            associatedTicks = Clock.now();
        }
        lastCaller = null;
        AddressRecord record = approvedWifi.getRecord();
        mainHandler.removeCallbacks(maxSecondsRunnable);
        if (record != null && record.maxSeconds > 0 && ssid.equalsIgnoreCase(approvedWifi.getSsid())) {
            mainHandler.postDelayed(maxSecondsRunnable, record.maxSeconds * 1000);
        }
    }

    /** Ends the session on the approved hotspot once its time limit (maxSeconds) has passed. */
    void checkApprovedWifi() {
        WifiHelper wifi = appContext.getWifiHelper();
        AddressRecord record = approvedWifi.getRecord();
        if (record == null || record.maxSeconds <= 0 || !wifi.isAssociated() || !wifi.getSsid().equalsIgnoreCase(approvedWifi.getSsid())) {
            return;
        }
        long left;
        synchronized (this) {
            left = associatedTicks + record.maxSeconds * 1000 - Clock.now();
        }
        if (left > 0) {
            mainHandler.removeCallbacks(maxSecondsRunnable);
            mainHandler.postDelayed(maxSecondsRunnable, left);
        } else {
            Log.info("APP Max seconds reached on \"" + approvedWifi.getSsid() + "\"");
            synchronized (this) {
                limitReached.add(record.id);
            }
            clearApproval();
            wifi.disconnectWifi();
        }
    }

    public boolean isLockedByOther() {
        return lock.isLocked() && !lock.isHeldByCurrentThread();
    }

    public boolean tryAcquireLock() {
        return lock.tryLock();
    }

    public void acquireLock() {
        lock.lock();
    }

    public void releaseLock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    public CheckType getApprovalState() {
        return approvalState;
    }

    /** @return when the engine switched Wi-Fi on itself, 0 when it did not */
    public long getEnabledWifiTicks() {
        return enabledWifiTicks;
    }

    /** Asks for the radio-off check, on the main thread. */
    void disableWifi() {
        mainHandler.removeCallbacks(radioOffRunnable);
        mainHandler.post(radioOffRunnable);
    }

    /** Ends the check: no check, no join asked for. */
    void initState() {
        approvalState = CheckType.NONE;
        lastCaller = null;
    }

    void clearCaptiveState() {
        appContext.getCaptive().clearCaptive();
    }

    /** Forgets the approved network and what was timed for it. */
    void clearApproval() {
        approvedWifi.clear();
        lastCaller = null;
        mainHandler.removeCallbacks(notifyAssociationRunnable);
        mainHandler.removeCallbacks(maxSecondsRunnable);
    }

    void setManualPending(boolean pending) {
        manualPending = pending;
    }

    /** Records a radio-off that left Wi-Fi on (when), or Wi-Fi off (0). */
    void setDisabledTicks(Long ticks) {
        disabledTicks = ticks;
        if (ticks == 0L) {
            enabledWifiTicks = 0L;
        }
    }

    void setScreenOn(boolean on) {
        screenOn = on;
    }

    void markNotDirty() {
        dirty = false;
    }

    /** On screen-on: Wi-Fi that the engine turned off in auto mode comes back on for a check. */
    void checkAutoDisable() {
        WifiHelper wifi = appContext.getWifiHelper();
        synchronized (this) {
            if (!screenOn || !screenOnFlag || wifi.isWifiEnabled() || !appContext.getSettings().isAutoMode()) {
                return;
            }
            screenOnFlag = false;
        }
        if (wifi.enableWifi()) {
            enabledWifiTicks = Clock.now();
            KeepAliveTimer.reset();
        }
    }

    /** Hands a screen-on to ScreenOnTask; while the screen is off no periodic check starts. */
    private void followScreen() {
        boolean now = appContext.getPowerMonitor().isInteractive();
        if (now != interactive) {
            interactive = now;
            if (now) {
                new ScreenOnTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                setScreenOn(false);
                dirty = true;
            }
        }
    }

    /**
     * Ordinal values follow declaration order, so inserting or reordering entries changes any stored
     * ordinal.
     */
    public enum ConnectedState {

            NONE,
            INITIALIZING,
            SUSPENDED,
            NOT_CONNECTED,
            SCANNING,
            CONNECTING,
            VERIFYING,
            TESTING_QUALITY,
            ASSOCIATION_FAILED,
            AUTHENTICATION_FAILED,
            IP_ADDRESS_FAILED,
            LOST_CONNECTION,
            NOT_APPROVED,
            NONE_APPROVED,
            DISCONNECTED,
            ATTEMPTING_SIGN_IN,
            SIGN_IN_REQUIRED,
            POOR_CONNECTION,
            SLOW_INTERNET,
            NO_INTERNET,
            CONNECTED;

        }
}
