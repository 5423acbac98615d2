package com.telvelix.freedompopwifi;

import java.net.URL;

/**
 * The captive portal state of the Wi-Fi network (AppContext.getCaptive()): the network where a
 * portal was met, kept until it is cleared, and whether that network is still in range. It runs
 * the captive check (CaptiveCheckThread) on each Wi-Fi connection: probes of the server's check
 * page, the sign-in, the end-to-end certificate and internet checks, with the timings below (ms).
 */
public class WifiController {
    final AppContext app;
    private String captiveBssid = "";
    private String captiveSsid = "";

    // The captive check session
    volatile CaptiveCheckThread captiveThread = null;
    volatile long captiveThreadId = 0L;
    volatile boolean skipScoutLog = false;
    /** Set when a probe got an answer (the server's or a portal's). */
    volatile boolean internetReachable = false;
    /** The last probe's answer. */
    volatile String lastResponse = "";
    private volatile boolean active = false;
    private volatile boolean connected = false;
    private volatile String networkName = "";

    // Timings
    Long shortPause = 1000L;
    Long longPause = 10000L;
    long connectTimeout = 10000L;
    long pollInterval = 500L;
    Long checkInterval = 60000L;
    long screenOnWait = 30000L;
    long certRetryDelay = 5000L;
    long maxDelayCount = 5L;
    long pingTimeout = 10000L;
    long pingInterval = 1000L;

    public WifiController(AppContext app) {
        this.app = app;
    }

    /**
     * Starts a captive check for the Wi-Fi network connected now, unless one runs: called as the
     * app sees a Wi-Fi connection change.
     */
    public synchronized void startCaptiveCheck() {
        if (captiveThread != null && captiveThread.isAlive() || !app.getWifiHelper().isNetworkConnected())
            return;
        networkName = app.getWifiHelper().getSsid();
        internetReachable = false;
        setPortal(false);
        connected = false;
        captiveThread = new CaptiveCheckThread(this);
        captiveThreadId = captiveThread.getId();
        captiveThread.start();
    }

    /** Records the network whose portal is being handled (by the captive check). */
    public synchronized void setCaptive(String bssid, String ssid) {
        captiveBssid = bssid;
        captiveSsid = ssid;
    }

    /** @return true while a portal's sign-in is under way (none was left or cleared) */
    public synchronized Boolean isCaptiveActive() {
        return active && captiveSsid.length() > 0;
    }

    /** @return true while the recorded portal's network is in the scan */
    public Boolean isCaptiveAvailable() {
        String bssid, ssid;
        synchronized (this) {
            bssid = captiveBssid;
            ssid = captiveSsid;
        }
        return ssid.length() > 0 && app.getWifiHelper().isVisible(bssid, ssid);
    }

    /** Forgets the portal's network. */
    public synchronized void clearCaptive() {
        active = false;
        captiveBssid = "";
        captiveSsid = "";
    }

    /** The portal was left or the user told of it: no sign-in is under way; reset also tells the listeners. */
    void clearCaptive(Boolean reset) {
        active = false;
        if (reset)
            resetCaptive();
    }

    /** Tells the listeners that no portal is matched any more. */
    public void resetCaptive() {
        WifiEventDispatcher.dispatchNoCaptiveMatch();
    }

    Boolean isEnabled() {
        return app.getWifiHelper().isWifiEnabled();
    }

    /** @return true when the last probe met a portal: the connected state (AppContext.getConnection()) says sign-in */
    Boolean isCaptive() {
        return app.getConnection().isCaptivePortal();
    }

    /** A portal holds the network, or no longer does: the auto-connect engine's connected state tells the listeners. */
    private void setPortal(Boolean portal) {
        if (portal)
            app.getApproval().setConnectedState(BxApproval.ConnectedState.SIGN_IN_REQUIRED);
        else if (isCaptive())
            app.getApproval().setConnectedState(BxApproval.ConnectedState.VERIFYING);
    }

    String captiveBssid() {
        return captiveBssid;
    }

    String captiveSsid() {
        return captiveSsid;
    }

    /**
     * Probes the server's check page over Wi-Fi: the server's own answer means open, any other
     * page a portal, none at all no internet. With signIn, a portal's sign-in form is sent and the
     * page probed again.
     */
    void checkCaptive(Boolean signIn) {
        WebRequests web = app.getWebRequests();
        String url = web.getCheckUrl(0L);
        String reply = web.fetch(url);
        if (signIn && reply.length() > 0 && !isServerReply(reply)) {
            app.getApproval().setConnectedState(BxApproval.ConnectedState.ATTEMPTING_SIGN_IN);
            String action = formAction(reply);
            try {
                if (action.length() > 0) {
                    web.fetch(new URL(new URL(url), action).toString());
                    reply = web.fetch(url);
                }
            } catch (Exception e) {
                Log.error(e);
            }
        }
        lastResponse = reply;
        internetReachable = reply.length() > 0;
        setPortal(internetReachable && !isServerReply(reply));
        if (isCaptive()) {
            setCaptive(app.getWifiHelper().getBssid(), app.getWifiHelper().getSsid());
            active = true;
        }
    }

    private Boolean isServerReply(String reply) {
        try {
            return app.getWebRequests().parseJson(reply).has("mid");
        } catch (Exception e) {
            return false;
        }
    }

    /** @return the target of the page's first form, "" when it has none */
    private static String formAction(String page) {
        int i = page.toLowerCase().indexOf("action=\"");
        int end = i < 0 ? -1 : page.indexOf('"', i + 8);
        return end < 0 ? "" : page.substring(i + 8, end);
    }

    /** The network answers through the Wi-Fi connection (or stopped); the listeners hear of it once, with its name. */
    void setConnected(Boolean c) {
        if (c && !connected)
            WifiEventDispatcher.dispatchConnected(networkName);
        connected = c;
    }

    /** @return true when the portal's network is the one the auto-connect engine joined, so the app may drop it */
    Boolean canFinishCaptive() {
        String ssid = app.getCurrentConfig().getSsid();
        return ssid.length() > 0 && ssid.equalsIgnoreCase(captiveSsid);
    }

    /** Drops the portal's network when the app joined it (it is forgotten, so not joined again); a network of the user's stays. */
    void finishCaptive() {
        if (canFinishCaptive())
            app.getWifiHelper().forgetNetwork(captiveBssid, captiveSsid);
    }

    /** @return true when captive sign-in is on (BxLibrary.enableCaptiveSignIn) for this network */
    Boolean isSignInAllowed(String ssid) {
        return ssid.length() > 0 && app.getSettings().getBoolean("bx_enable_captive_sign_in", true);
    }

    /** Keeps a line in the diagnostics. */
    void logEvent(String tag, String message) {
        app.getDatabaseHelper().getDiagnosticsTable().addDiagnostic(Integer.valueOf(0), tag, message);
    }

    /** The certificate check goes over Wi-Fi: the app's traffic is bound to it. */
    void prepareCertCheck() {
        if (!app.getWifiHelper().isBoundToCurrentNetwork())
            app.getWifiHelper().bindToWifi();
    }

    /** The connection's BSSID and SSID are read afresh for the certificate check's verdict. */
    void updateCertCheck() {
        app.getWifiHelper().refreshConnectionInfo();
    }

    String getNetworkName() {
        return networkName;
    }

    void setNetworkName(String name) {
        networkName = name;
    }

    /** Done probing: with no portal, the listeners hear that none is matched (a portal's sign-in state was told already). */
    void onCaptiveCheckDone() {
        if (!isCaptive())
            resetCaptive();
    }

    /** The certificate was checked: the reports that waited for a verified connection go to the server. */
    void onCertCheckDone() {
        app.getWebRequests().sendRequests();
    }

    /** The internet was reached again after a failed check. */
    void onInternetReachable() {
        WifiEventDispatcher.dispatchInternetAccessed();
    }
}
