/*
 * Runs one captive-portal handling session for the current wifi network on its own thread, using a
 * WifiController whose fields supply the timeouts, intervals, probe results and captive state. The
 * run waits for the wifi binding and link properties, polls until a probe reaches the internet or
 * a timeout passes, and then signs in, disconnects, or temporarily blacklists the access point and
 * SSID. After an optional scout log entry, it does one of three things: waits while a portal
 * awaits the user, verifies an end-to-end certificate, or enters a periodic loop that re-probes
 * until the network drops. A portal that appears in that loop while the screen is on restarts the
 * whole sequence. The thread shares a Cleanup hold with the rest of the app, and its finally block
 * releases that hold and clears the controller's network name and thread reference when they
 * apply.
 */
package com.telvelix.freedompopwifi;

import org.json.JSONObject;

/**
 * A single-use worker thread. All of its logic is in run(), which reads and writes the shared
 * WifiController fields rather than keeping state of its own.
 */
class CaptiveCheckThread extends Thread {

    /**
     * The controlled WifiController instance.
     */
    final WifiController wifiController;

    /**
     * Creates a new captive check thread instance.
     *
     * @param wifiController The WifiController instance that is calling this.
     */
    CaptiveCheckThread(WifiController wifiController) {
        // The controller is held for the thread's lifetime. Every timeout, interval and probe
        // result used in run() is read from it at the moment of use, so changes made elsewhere
        // during a run take effect on the next read.
        this.wifiController = wifiController;
    }

    /**
     * Runs the whole session once and then ends. Every sleep can throw InterruptedException, so
     * interrupting the thread at any wait ends the run quietly through the finally block.
     */
    @Override
    public void run() {
        Log.threadStart("CaptiveCheck");

        Log.debug("CAP Start captive check thread");

        Boolean cleanupHeld = false; // Cleanup.acquire() called and not yet released

        try {

            // Gate for the whole session. If the controller is disabled, feature 80 is off, or
            // timers are suspended, nothing runs except the finally block, which can still clear
            // the network name and thread reference.
            if (wifiController.isEnabled() && wifiController.app.getFeatures().isEnabled(Integer.valueOf(80)) && !wifiController.app.getTimers().isSuspended()) {

                // Cleared at the start of each run, so a scout log entry is written at the end of
                // the first pass unless the flag is set true again while that pass runs.
                wifiController.skipScoutLog = false;

                // set again to restart the check from the top
                Boolean again = true;

                while (again) {

                    // Cleared on every pass, so the outer loop repeats only when the periodic loop
                    // below sets it after a new portal appears with the screen on.
                    again = false;

                    // log the time
                    Long t = Clock.now();

                    // use this to limit how often we poll the captive portal
                    Long pause = wifiController.shortPause;

                    // make sure we're bound to the wifi network, but wait for a little bit if not
                    if (!wifiController.app.getWifiHelper().isBoundToCurrentNetwork()) {

                        // Binding is requested once, then polled every pollInterval while the
                        // elapsed time since t stays under connectTimeout. For example, with
                        // connectTimeout 10000 and t at 1000, polling continues while the clock is
                        // below 11000.
                        wifiController.app.getWifiHelper().bindToWifi();

                        while (t > Clock.now() - wifiController.connectTimeout && !wifiController.app.getWifiHelper().isBoundToCurrentNetwork()) {

                            sleep(wifiController.pollInterval);
                        }
                        if (wifiController.app.getWifiHelper().isBoundToCurrentNetwork()) {
                            // Restarting t gives the link-properties wait a full timeout of its
                            // own. If binding never succeeds, t is not reset, so the following
                            // waits start with their budget already spent and end at once.
                            t = Clock.now(); // reset timeout
                        }
                    }
                    Log.debug("CAP Bound to wifi");

                    // wait for link properties in case they are not set up yet
                    if (!wifiController.app.getWifiHelper().hasLinkProperties()) {

                        // Uses the same timeout rule as the binding wait, measured from t. It is
                        // skipped when link properties already exist.
                        while (t > Clock.now() - wifiController.connectTimeout && !wifiController.app.getWifiHelper().hasLinkProperties()) {

                            sleep(wifiController.pollInterval);
                        }
                        if (wifiController.app.getWifiHelper().hasLinkProperties()) {
                            t = Clock.now(); // reset timeout
                        }
                    }
                    Log.debug("CAP Ready to begin captive check");

                    // The interval is raised only around the captive wait and sign-in decision,
                    // and is set back to zero before the scout log step.
                    Log.setInterval(Long.valueOf(10000L));

                    // wait for captive signal
                    while (wifiController.app.getWifiHelper().isNetworkConnected() && t > Clock.now() - wifiController.connectTimeout) {

                        if (wifiController.app.getWifiHelper().hasLinkProperties() && !wifiController.app.getWifiHelper().isValidated()) {

                            wifiController.isCaptive();
                            // Probes without signing in, then reads internetReachable as the
                            // result. Only a reachable result ends the wait early.
                            wifiController.checkCaptive(Boolean.valueOf(false));

                            if (wifiController.internetReachable) {

                                // Reachable means the link is usable even if a portal was seen. In
                                // that case the portal is also reported before leaving the wait.
                                wifiController.setConnected(Boolean.valueOf(true));

                                if (wifiController.isCaptive()) {

                                    wifiController.app.getWebRequests().onCaptiveDetected();
                                }

                                break;
                            }
                        } else {

                            // reset timeout
                            t = Clock.now();
                        }

                        // try again in a little bit
                        if (t < Clock.now() - 5000L) {
                            // The pause is chosen from the time since t. After 5000 ms it is
                            // shortPause, and after 30000 ms longPause, which overrides the first
                            // step. Under 5000 ms the pause keeps the value it last held in this
                            // pass. For example, 40000 ms elapsed gives longPause.
                            pause = wifiController.shortPause;
                        }

                        if (t < Clock.now() - 30000L) {
                            pause = wifiController.longPause;
                        }

                        sleep(pause);
                    }

                    // Records that a portal needed sign-in at this point. Later, a successful
                    // internet check sends the connected event only in this case.
                    Boolean signInRequired = false;

                    // if we're connected to a captive portal then check if we should sign in
                    if (wifiController.app.getWifiHelper().isNetworkConnected() && wifiController.isCaptive()) {

                        // Covers three outcomes in order: blacklisted networks are dropped,
                        // networks allowed to sign in get one sign-in attempt, and all others are
                        // dropped.
                        signInRequired = true;

                        // check MAC or SSID on blacklist
                        if (wifiController.app.blacklistStore().contains(wifiController.app.getWifiHelper().getBssid(), wifiController.app.getWifiHelper().getSsid(), Double.valueOf(0), Double.valueOf(0))) {

                            // The blacklist is checked with the current BSSID and SSID and zero
                            // coordinates.
                            Log.debug("CAP Captive portal requires sign in, but is blacklisted, so do nothing");

                            // disassociate and don't sign in
                            wifiController.app.getWifiHelper().disconnectWifi();

                            // When the captive state cannot be finished, event 18033 is logged
                            // instead. In both cases the captive state is cleared afterward.
                            if (wifiController.canFinishCaptive()) {

                                wifiController.finishCaptive();
                            } else {

                                // notify
                                wifiController.app.getEventLogger().logEvent(Integer.valueOf(18033), "", NotificationLevel.DEFAULT);
                            }

                            wifiController.clearCaptive(Boolean.valueOf(true));

                        } else if (wifiController.isSignInAllowed(wifiController.app.getWifiHelper().getSsid())) {

                            Log.debug("CAP Captive portal requires sign in, give it an attempt");

                            // Gives a single sign-in attempt. If the portal is still present
                            // afterward, it is reported again, and the hold loop further down
                            // deals with it.
                            wifiController.checkCaptive(Boolean.valueOf(true)); // try to sign in

                            if (wifiController.app.getWifiHelper().isNetworkConnected() && wifiController.isCaptive()) {

                                wifiController.app.getWebRequests().onCaptiveDetected();
                            }
                        } else {

                            // Follows the same disconnect, finish-or-log and clear sequence as the
                            // blacklisted case.
                            Log.debug("CAP Captive sign in not allowed");

                            // disassociate and don't sign in
                            wifiController.app.getWifiHelper().disconnectWifi();

                            if (wifiController.canFinishCaptive()) {

                                wifiController.finishCaptive();
                            } else {

                                // notify
                                wifiController.app.getEventLogger().logEvent(Integer.valueOf(18033), "", NotificationLevel.DEFAULT);
                            }

                            wifiController.clearCaptive(Boolean.valueOf(true));
                        }
                    }

                    // Returns the interval to zero for the rest of the run.
                    Log.setInterval(Long.valueOf(0L));

                    String networkName = wifiController.getNetworkName();

                    // A scout entry needs all of the following: a non-empty stored network name;
                    // either no connection or a connection whose SSID matches that name; link
                    // properties; no portal; and skipScoutLog not set.
                    if (networkName.length() > 0 && (!wifiController.app.getWifiHelper().isNetworkConnected() || networkName.equals(wifiController.app.getWifiHelper().getSsid())) && wifiController.app.getWifiHelper().hasLinkProperties() && !wifiController.isCaptive() && !wifiController.skipScoutLog) {
                        //
                        // scout log
                        //

                        AddressRecord area = wifiController.app.getAddressTable().getCurrentArea();

                        // Stays empty when no current area is known. Otherwise it holds the area
                        // name, coordinates and address, each line ending in a newline.
                        String text = "";

                        if (area != null) {

                            text = area.name + " " + area.latitude.toString() + "," + area.longitude.toString() + "\n" +
                                    area.address + "\n";
                        }

                        // The label starts as "Undetected", gains " Open" for open security, and
                        // then gets exactly one approval word from the chain below.
                        String kind = "Undetected";

                        if (wifiController.app.getWifiHelper().getSecurity().equals("Open")) {
                            kind += " Open";
                        }

                        // Manual is chosen only when the config is not preapproved, no area is
                        // known and the type is manual. A manual-type network with a known area
                        // falls through to Preapproved, and a preapproved manual-type network with
                        // no area ends as Auto.
                        if (!wifiController.app.getCurrentConfig().isPreapproved() && area == null && wifiController.app.getCurrentConfig().getApprovalType() == ApprovedWifi.TYPE_MANUAL) {

                            kind += " Manual";
                        } else if (wifiController.app.getCurrentConfig().getApprovalType() == ApprovedWifi.TYPE_APPROVED) {

                            kind += " Approved";
                        } else if (wifiController.app.getCurrentConfig().getApprovalType() == ApprovedWifi.TYPE_TRADER) {

                            kind += " Trader";
                        } else if (wifiController.app.getCurrentConfig().getApprovalType() == ApprovedWifi.TYPE_PREAPPROVED || area != null) {

                            kind += " Preapproved";
                        } else {

                            kind += " Auto";
                        }

                        // For example, an open, approved network with the screen on gives
                        // "Undetected Open Approved On: " followed by the quoted SSID, the
                        // security type in parentheses, the BSSID, the location, the accuracy in
                        // metres and the area text.
                        String message = kind;

                        if (wifiController.app.getPowerMonitor().isInteractive()) {

                            message += " On";
                        } else {

                            message += " Off";
                        }

                        message += ": \"" + wifiController.app.getWifiHelper().getSsid() + "\"" +
                                " (" + wifiController.app.getWifiHelper().getSecurity() + ") " + wifiController.app.getWifiHelper().getBssid() + " " + wifiController.app.getLocation().getLatitude().toString() + "," +
                                wifiController.app.getLocation().getLongitude().toString() + " " + wifiController.app.getLocation().getAccuracy().toString() + "m\n" + text;

                        // An empty SSID suppresses the log even when everything above passed.
                        if (wifiController.app.getWifiHelper().getSsid().length() > 0) {

                            wifiController.logEvent("Scout", message);
                        }
                    }

                    // Called on every pass, whatever the sign-in outcome was.
                    wifiController.app.getCaptive().onCaptiveCheckDone();

                    /*
                     while still connected to captive portal and the screen is on, stay in loop because the captive portal wants the user to sign in
                     */
                    while (wifiController.app.getWifiHelper().isNetworkConnected() && wifiController.isCaptive() && wifiController.app.getPowerMonitor().isInteractive()) {

                        Log.debug("CAP Captive portal has not been addressed but screen is still on, so keep waiting");

                        // Sleeps in one-second steps so the wait can end soon after the screen
                        // turns off. Because of integer division, a screenOnWait of 60000 gives 60
                        // steps, 1500 gives one, and anything under 1000 gives none, so the probe
                        // repeats straight away.
                        for (int i = 0; i < wifiController.screenOnWait / 1000; i++) {

                            sleep(1000); // wait and check again in a second

                            if (!wifiController.app.getPowerMonitor().isInteractive()) {

                                break;
                            }
                        }

                        // Leaves the hold loop when the screen turned off during the wait, so the
                        // unaddressed-portal handling below runs.
                        if (!wifiController.app.getPowerMonitor().isInteractive()) {

                            break;
                        }

                        wifiController.checkCaptive(Boolean.valueOf(false));

                        if (wifiController.app.getWifiHelper().isNetworkConnected() && wifiController.isCaptive()) {

                            wifiController.app.getWebRequests().onCaptiveDetected();
                        }
                    }

                    /*
                     check again if captive portal still around (the user
                     might be connected to captive portal when they turn screen off)
                     */
                    if (wifiController.app.getWifiHelper().isNetworkConnected() && wifiController.isCaptive()) {

                        if (wifiController.app.getCellSignal().getSignal() > 0L) {

                            if (wifiController.app.getAddressTable().getCurrentArea() == null && !wifiController.app.getCurrentConfig().isPreapproved()) {

                                // Each blacklist step adds two entries if the pair is not already
                                // listed. One entry has an empty BSSID, expires at now plus
                                // feature 32 and covers the SSID. The other has the captive BSSID
                                // and SSID and expires at now plus feature 31. The log reports
                                // only the feature 31 duration.
                                if (wifiController.app.blacklistStore().contains(wifiController.captiveBssid(), wifiController.captiveSsid(), Double.valueOf(0), Double.valueOf(0))) {

                                    Log.debug("CAP Captive portal was not addressed, and not preapproved, so do nothing");

                                    // do nothing
                                } else {

                                    Log.debug("CAP Captive portal was not addressed, and not preapproved, so temporarily blacklist it for " + DataFormat.formatElapsed(wifiController.app.getFeatures().getLong(Integer.valueOf(31)), false));

                                    // something was captured, don't know what it is, block it temporarily
                                    wifiController.app.blacklistStore().add("", wifiController.captiveSsid(), Double.valueOf(0), Double.valueOf(0), Long.valueOf(Clock.now() + wifiController.app.getFeatures().getLong(Integer.valueOf(32))), Boolean.valueOf(false), Integer.valueOf(5));

                                    // add to bad mac list
                                    wifiController.app.blacklistStore().add(wifiController.captiveBssid(), wifiController.captiveSsid(), Double.valueOf(0), Double.valueOf(0), Long.valueOf(Clock.now() + wifiController.app.getFeatures().getLong(Integer.valueOf(31))), Boolean.valueOf(false), Integer.valueOf(5));
                                }
                            } else {

                                if (wifiController.app.blacklistStore().contains(wifiController.captiveBssid(), wifiController.captiveSsid(), Double.valueOf(0), Double.valueOf(0))) {

                                    Log.debug("CAP Captive portal was not addressed, so disassociate");

                                    // do nothing
                                } else {

                                    Log.debug("CAP Captive portal was not addressed, so disassociate and temporarily blacklist it for " + DataFormat.formatElapsed(wifiController.app.getFeatures().getLong(Integer.valueOf(31)), false));

                                    // something was captured, don't know what it is, block it temporarily
                                    wifiController.app.blacklistStore().add("", wifiController.captiveSsid(), Double.valueOf(0), Double.valueOf(0), Long.valueOf(Clock.now() + wifiController.app.getFeatures().getLong(Integer.valueOf(32))), Boolean.valueOf(false), Integer.valueOf(5));

                                    // add to bad mac list
                                    wifiController.app.blacklistStore().add(wifiController.captiveBssid(), wifiController.captiveSsid(), Double.valueOf(0), Double.valueOf(0), Long.valueOf(Clock.now() + wifiController.app.getFeatures().getLong(Integer.valueOf(31))), Boolean.valueOf(false), Integer.valueOf(5));
                                }

                                // Disconnecting is done in this branch only. The disconnect code
                                // depends on whether the internet was last found reachable.
                                wifiController.app.getWifiHelper().disconnectWifi(); // disassociate

                                if (wifiController.internetReachable) {

                                    wifiController.app.getConnection().disconnect(Integer.valueOf(18010), Long.valueOf(9L));
                                } else {

                                    wifiController.app.getConnection().disconnect(Integer.valueOf(18010), Long.valueOf(12L));
                                }
                            }
                        } else {

                            if (wifiController.app.blacklistStore().contains(wifiController.captiveBssid(), wifiController.captiveSsid(), Double.valueOf(0), Double.valueOf(0))) {

                                Log.debug("CAP Captive portal was not addressed, and no cell signal, so do nothing");

                                // do nothing
                            } else {

                                Log.debug("CAP Captive portal was not addressed, and no cell signal, so temporarily blacklist it for " + DataFormat.formatElapsed(wifiController.app.getFeatures().getLong(Integer.valueOf(31)), false));

                                // something was captured, don't know what it is, block it temporarily
                                wifiController.app.blacklistStore().add("", wifiController.captiveSsid(), Double.valueOf(0), Double.valueOf(0), Long.valueOf(Clock.now() + wifiController.app.getFeatures().getLong(Integer.valueOf(32))), Boolean.valueOf(false), Integer.valueOf(5));

                                // add to bad mac list
                                wifiController.app.blacklistStore().add(wifiController.captiveBssid(), wifiController.captiveSsid(), Double.valueOf(0), Double.valueOf(0), Long.valueOf(Clock.now() + wifiController.app.getFeatures().getLong(Integer.valueOf(31))), Boolean.valueOf(false), Integer.valueOf(5));
                            }
                        }

                        // After finishing the captive state, the thread polls every checkInterval
                        // until the network drops. It then reaches the end of the outer loop,
                        // where again is still false, so the run ends.
                        wifiController.finishCaptive();

                        // wait for captive portal signal to go away before returning to captive loop
                        while (wifiController.app.getWifiHelper().isNetworkConnected()) {

                            sleep(wifiController.checkInterval);
                        }
                    }

                    /*
                     if not connected to captive portal, then begin loop to periodically check if the connection
                     to the internet is still working and if captive portal access has expired
                     */
                    else if (wifiController.app.getWifiHelper().isNetworkConnected()) {

                        // Ensures the connected event is sent at most once per pass, whether it
                        // comes from the certificate step or the walled-garden branch.
                        Boolean notified = false; // button controller already told about this network

                        /*
                         verify the wifi can reach the certificate host end-to-end
                         */
                        if (wifiController.internetReachable) {

                            wifiController.prepareCertCheck();

                            wifiController.setConnected(Boolean.valueOf(true));

                            wifiController.updateCertCheck();

                            // The connected event is sent here only when a portal needed sign-in
                            // earlier in this pass.
                            if (signInRequired) {

                                WifiEventDispatcher.dispatchConnected(wifiController.app.getWifiHelper().getSsid());

                                notified = true;
                            }

                            Analytics.onConnected();

                            // Makes up to three certificate checks. A result of 1000 or 9999 stops
                            // early. On the last attempt any other result is forced to 2010. The
                            // loop does not stop after handling 2010, so any remaining attempts
                            // still run.
                            Integer attempts = 3;
                            // check if cert is a mid=2010 block or valid
                            while (attempts.intValue() > 0) {

                                Log.debug("CAP Verify end-to-end certificate");

                                try {

                                    String checkUrl = wifiController.app.getWebRequests().getCheckUrl(Long.valueOf(0L));

                                    String query = "x=999";

                                    // The query is appended with "?" when the check URL has none
                                    // and with "&" otherwise. For example, "/c" becomes "/c?x=999"
                                    // and "/c?a=1" becomes "/c?a=1&x=999".
                                    String url = checkUrl + (checkUrl.indexOf("?") < 0 ? "?" : "&") + query;

                                    String response = wifiController.app.getWebRequests().fetch(url);

                                    JSONObject json = wifiController.app.getWebRequests().parseJson(response);

                                    // A response that does not parse, or that lacks a "mid" key,
                                    // is replaced by a body holding mid 2001. A mid of 2001 is
                                    // neither valid nor 2010, so it only counts as a failed
                                    // attempt until the last one.
                                    if (json != null && response.contains("\"mid\":")) {

                                    } else {

                                        json = new JSONObject("{\"mid\":" + DataFormat.longToString(Long.valueOf(2001L)) + "}");
                                    }

                                    Long mid = json.optLong("mid", 0L);

                                    if (mid == 1000L || mid == 9999L) {

                                        Log.debug("CAP End-to-end certificate valid: " + mid.toString());

                                        break;
                                    } else {

                                        // On the final attempt an unvalidated result is handled as
                                        // 2010. An exception on that attempt skips this step,
                                        // because the catch runs instead.
                                        if (attempts == 1 && mid != 2010L) {

                                            Log.debug("CAP Unable to validate end-to-end certificate, treat as if it is invalid");

                                            mid = 2010L;
                                        }

                                        if (mid == 2010L) {

                                            // With no known area and no preapproval, a 2010 result
                                            // only logs. Otherwise the current BSSID and SSID are
                                            // blacklisted for feature 33 if not already listed,
                                            // and the connection is disconnected either way.
                                            if (wifiController.app.getAddressTable().getCurrentArea() == null && !wifiController.app.getCurrentConfig().isPreapproved()) {

                                                Log.debug("CAP Invalid end-to-end certificate, and not preapproved, so do nothing");

                                                // do nothing
                                            } else {

                                                if (wifiController.app.blacklistStore().contains(wifiController.app.getWifiHelper().getBssid(), wifiController.app.getWifiHelper().getSsid(), Double.valueOf(0), Double.valueOf(0))) {

                                                    Log.debug("CAP Invalid end-to-end certificate, possible man in the middle, so disassociate");

                                                    // do nothing
                                                } else {

                                                    Log.debug("CAP Invalid end-to-end certificate, possible man in the middle, so disassociate and temporarily blacklist it for " + DataFormat.formatElapsed(wifiController.app.getFeatures().getLong(Integer.valueOf(33)), false));

                                                    // something was captured, don't know what it is, block it temporarily
                                                    wifiController.app.blacklistStore().add(wifiController.app.getWifiHelper().getBssid(), wifiController.app.getWifiHelper().getSsid(), Double.valueOf(0), Double.valueOf(0), Long.valueOf(Clock.now() + wifiController.app.getFeatures().getLong(Integer.valueOf(33))), Boolean.valueOf(false), Integer.valueOf(9));
                                                }

                                                wifiController.app.getConnection().disconnect(Integer.valueOf(18010), Long.valueOf(30L));
                                            }
                                        }
                                    }
                                } catch (Exception ex) {

                                    // A failed fetch or parse is logged and still uses up an
                                    // attempt.
                                    Log.error(ex);
                                }

                                --attempts;

                                // No sleep follows the last attempt. Three failures therefore
                                // sleep certRetryDelay twice.
                                if (attempts > 0) {

                                    sleep(wifiController.certRetryDelay);
                                }
                            }

                            // Called after the certificate loop whatever its result.
                            wifiController.app.getCaptive().onCertCheckDone();

                            // Gives the link one checkInterval before the periodic loop starts
                            // probing.
                            if (wifiController.app.getWifiHelper().isNetworkConnected()) {

                                // wait again before checking for internet failure
                                sleep(wifiController.checkInterval);
                            }

                        } else {

                            WifiEventDispatcher.dispatchNoInternet(Boolean.valueOf(true));

                            Analytics.send(Boolean.valueOf(false));
                        }

                        // Every Cleanup.acquire() must be paired with a release. The in-loop
                        // release is skipped when the loop exits through a break, so the release
                        // after the loop covers that case, and the finally block an interrupt or
                        // an error.
                        cleanupHeld = false;
                        // Counts consecutive passes skipped by the gate below. It is reset to zero
                        // after any pass that reaches the probe step.
                        Long count = 0L; // number of delayed periodic checks
                        // Runs until the network disconnects. The only other ways out are the two
                        // breaks on a newly appeared portal: a restart when the screen is on, and
                        // handling plus finish when it is off.
                        while (wifiController.app.getWifiHelper().isNetworkConnected()) {

                            Long pause2 = wifiController.checkInterval;

                            // only check while the screen is on, the screen went off recently, or after enough delays
                            if (!BxService.isWorkSuspended()
                                    && wifiController.app.getWifiHelper().hasLinkProperties()
                                    && (wifiController.app.getPowerMonitor().isInteractive()
                                    || !wifiController.app.getPowerMonitor().isScreenOffFor(Long.valueOf(120000L))
                                    || count >= wifiController.maxDelayCount)
                                    && wifiController.isEnabled()
                                    && wifiController.app.getFeatures().isEnabled(Integer.valueOf(80))
                                    && !wifiController.app.getTimers().isSuspended()) {

                                // An idle device neither increments nor resets count, so idle
                                // passes are not counted toward maxDelayCount.
                                if (!wifiController.app.getPowerMonitor().isDeviceIdle()) {

                                    Log.debug("CAP Captive portal periodic check to see if access has expired (also acts as an internet check)");

                                    Boolean checkNeeded = wifiController.app.getPingTester().needsInternetCheck();

                                    // When the ping tester reports no internet check is needed,
                                    // the else branch below treats the network as a working walled
                                    // garden.
                                    if (checkNeeded) {

                                        // Holds the captive state from before this probe.
                                        // "isCaptive() && !wasCaptive" therefore means a portal has
                                        // appeared since the last pass, for example because access
                                        // expired.
                                        Boolean wasCaptive = wifiController.isCaptive();

                                        wifiController.checkCaptive(Boolean.valueOf(false));

                                        // don't sign in to blacklisted networks
                                        if (wifiController.isCaptive() && wifiController.isSignInAllowed(wifiController.app.getWifiHelper().getSsid()) && !wifiController.app.blacklistStore().contains(wifiController.app.getWifiHelper().getBssid(), wifiController.app.getWifiHelper().getSsid(), Double.valueOf(0), Double.valueOf(0))) {

                                            // The sign-in attempt runs only for a portal that is
                                            // allowed to sign in and is not blacklisted. Other
                                            // portals just keep their captive state for the checks
                                            // below.
                                            wifiController.checkCaptive(Boolean.valueOf(true));
                                        }

                                        if (!BxService.isWorkSuspended() && wifiController.app.getWifiHelper().hasLinkProperties()) {

                                            // Clearing here is consistent because any hold taken
                                            // on the previous pass was released at the end of that
                                            // pass.
                                            cleanupHeld = false;

                                            // Java's && binds tighter than ||, so the hold is
                                            // taken when the screen has been off for 1200000 ms
                                            // and either a portal newly appeared or the internet
                                            // is unreachable.
                                            if (wifiController.app.getPowerMonitor().isScreenOffFor(Long.valueOf(1200000L)) && (wifiController.isCaptive() && !wasCaptive || !wifiController.internetReachable)) {

                                                cleanupHeld = true;
                                                Cleanup.acquire();
                                            }

                                            // With no portal, up to two more probes run while the
                                            // internet stays unreachable. Counting the earlier
                                            // probe, that matches the "three attempts" in the log.
                                            if (!wifiController.isCaptive()) {

                                                if (!wifiController.internetReachable) {
                                                    wifiController.checkCaptive(Boolean.valueOf(false));
                                                }

                                                if (!wifiController.internetReachable) {
                                                    wifiController.checkCaptive(Boolean.valueOf(false));
                                                }

                                                if (!wifiController.internetReachable) {

                                                    Log.debug("CAP Captive check failed to reach the internet after three attempts, response: " + wifiController.lastResponse);

                                                    // fall back to pinging until the timeout
                                                    Long start = Clock.now();

                                                    // Pings until pingTimeout passes from start,
                                                    // sleeping pingInterval before each round. The
                                                    // second host is tried only when the first returns
                                                    // zero or less. For example, with a timeout of 30000
                                                    // and an interval of 5000, about six rounds run.
                                                    while (start > Clock.now() - wifiController.pingTimeout) {

                                                        sleep(wifiController.pingInterval);

                                                        Integer ping = wifiController.app.getPingTester().ping("www.google.com");

                                                        if (ping.intValue() <= 0) {
                                                            ping = wifiController.app.getPingTester().ping("www.fallback-host.example");
                                                        }

                                                        if (ping.intValue() > 0) {

                                                            Log.debug("CAP Captive ping reached the internet with a ping of " + ping.toString() + "ms");

                                                            // A positive ping marks the internet reachable even
                                                            // though the HTTP probes failed.
                                                            wifiController.internetReachable = true;

                                                            break;
                                                        }

                                                        Log.debug("CAP Captive ping failed to reach the internet");
                                                    }
                                                }

                                                // Runs on every probed pass that ends with no portal
                                                // and a reachable internet, not only on the first
                                                // one.
                                                if (wifiController.internetReachable) {

                                                    wifiController.app.getCaptive().onInternetReachable();
                                                }
                                            }

                                            // No portal and no internet: no-internet is reported
                                            // and the loop keeps going, so the next pass probes
                                            // again.
                                            if (!wifiController.isCaptive() && !wifiController.internetReachable) {

                                                WifiEventDispatcher.dispatchNoInternet(Boolean.valueOf(true));

                                                Analytics.send(Boolean.valueOf(false));
                                            } else if (wifiController.isCaptive() && !wasCaptive) {

                                                // screen is on, so restart the outer loop
                                                if (wifiController.app.getPowerMonitor().isInteractive()) {

                                                    // Leaves the periodic loop and restarts the outer
                                                    // loop from binding. Any Cleanup hold is released
                                                    // after the loop.
                                                    again = true;

                                                    break;
                                                }

                                                // Screen off: the portal is handled with the same
                                                // three-branch blacklist and disconnect logic as an
                                                // unaddressed portal. The difference is that this
                                                // branch always disconnects with code 9 when it
                                                // disconnects.
                                                if (wifiController.app.getCellSignal().getSignal() > 0L) {

                                                    if (wifiController.app.getAddressTable().getCurrentArea() == null && !wifiController.app.getCurrentConfig().isPreapproved()) {

                                                        if (wifiController.app.blacklistStore().contains(wifiController.captiveBssid(), wifiController.captiveSsid(), Double.valueOf(0), Double.valueOf(0))) {

                                                            Log.debug("CAP Captive portal has expired, and not preapproved, so do nothing");

                                                            // do nothing
                                                        } else {

                                                            Log.debug("CAP Captive portal has expired, and not preapproved, so temporarily blacklist it for " + DataFormat.formatElapsed(wifiController.app.getFeatures().getLong(Integer.valueOf(31)), false));

                                                            // something was captured, don't know what it is, block it temporarily
                                                            wifiController.app.blacklistStore().add("", wifiController.captiveSsid(), Double.valueOf(0), Double.valueOf(0), Long.valueOf(Clock.now() + wifiController.app.getFeatures().getLong(Integer.valueOf(32))), Boolean.valueOf(false), Integer.valueOf(5));

                                                            // add to bad mac list
                                                            wifiController.app.blacklistStore().add(wifiController.captiveBssid(), wifiController.captiveSsid(), Double.valueOf(0), Double.valueOf(0), Long.valueOf(Clock.now() + wifiController.app.getFeatures().getLong(Integer.valueOf(31))), Boolean.valueOf(false), Integer.valueOf(5));
                                                        }
                                                    } else {

                                                        if (wifiController.app.blacklistStore().contains(wifiController.captiveBssid(), wifiController.captiveSsid(), Double.valueOf(0), Double.valueOf(0))) {

                                                            Log.debug("CAP Captive portal has expired, so disassociate");

                                                            // do nothing
                                                        } else {

                                                            Log.debug("CAP Captive portal has expired, so disassociate and temporarily blacklist it for " + DataFormat.formatElapsed(wifiController.app.getFeatures().getLong(Integer.valueOf(31)), false));

                                                            // something was captured, don't know what it is, block it temporarily
                                                            wifiController.app.blacklistStore().add("", wifiController.captiveSsid(), Double.valueOf(0), Double.valueOf(0), Long.valueOf(Clock.now() + wifiController.app.getFeatures().getLong(Integer.valueOf(32))), Boolean.valueOf(false), Integer.valueOf(5));

                                                            // add to bad mac list
                                                            wifiController.app.blacklistStore().add(wifiController.captiveBssid(), wifiController.captiveSsid(), Double.valueOf(0), Double.valueOf(0), Long.valueOf(Clock.now() + wifiController.app.getFeatures().getLong(Integer.valueOf(31))), Boolean.valueOf(false), Integer.valueOf(5));
                                                        }

                                                        wifiController.app.getWifiHelper().disconnectWifi(); // disassociate

                                                        wifiController.app.getConnection().disconnect(Integer.valueOf(18010), Long.valueOf(9L));
                                                    }
                                                } else {

                                                    if (wifiController.app.blacklistStore().contains(wifiController.captiveBssid(), wifiController.captiveSsid(), Double.valueOf(0), Double.valueOf(0))) {

                                                        Log.debug("CAP Captive portal has expired, and no cell signal, so do nothing");

                                                        // do nothing
                                                    } else {

                                                        Log.debug("CAP Captive portal has expired, and no cell signal, so temporarily blacklist it for " + DataFormat.formatElapsed(wifiController.app.getFeatures().getLong(Integer.valueOf(31)), false));

                                                        // something was captured, don't know what it is, block it temporarily
                                                        wifiController.app.blacklistStore().add("", wifiController.captiveSsid(), Double.valueOf(0), Double.valueOf(0), Long.valueOf(Clock.now() + wifiController.app.getFeatures().getLong(Integer.valueOf(32))), Boolean.valueOf(false), Integer.valueOf(5));

                                                        // add to bad mac list
                                                        wifiController.app.blacklistStore().add(wifiController.captiveBssid(), wifiController.captiveSsid(), Double.valueOf(0), Double.valueOf(0), Long.valueOf(Clock.now() + wifiController.app.getFeatures().getLong(Integer.valueOf(31))), Boolean.valueOf(false), Integer.valueOf(5));
                                                    }
                                                }

                                                // Finishing the captive state and breaking ends the
                                                // run, because again stays false.
                                                wifiController.finishCaptive();

                                                break;
                                            }

                                            // The hold covers only one probe pass. It is released
                                            // at the end of any pass that did not break.
                                            if (cleanupHeld) {

                                                Cleanup.release();
                                                cleanupHeld = false;
                                            }
                                        }
                                    } else {

                                        // walled garden
                                        if (signInRequired && !notified) {

                                            WifiEventDispatcher.dispatchConnected(wifiController.app.getWifiHelper().getSsid());

                                            notified = true;
                                        }

                                        // onInternetReachable fires only when the internet was
                                        // previously marked unreachable. The flag is then set true
                                        // on every such pass.
                                        if (!wifiController.internetReachable) {

                                            Log.debug("CAP Walled garden: " + checkNeeded.toString());

                                            wifiController.app.getCaptive().onInternetReachable();
                                        }

                                        wifiController.internetReachable = true;

                                        wifiController.setConnected(Boolean.valueOf(true));
                                    }

                                    count = 0L; // reset
                                } else {

                                    Log.debug("CAP Delay captive portal periodic check because device is idle");
                                }
                            } else {

                                count = count + 1L;

                                Log.debug("CAP Delay captive portal periodic check (" + count.toString() + ")");
                            }

                            // Sleeps after every pass, including skipped and idle ones, so each
                            // pass is at least checkInterval apart.
                            sleep(pause2);
                        }

                        // Covers exits through the breaks above, which skip the in-loop release.
                        if (cleanupHeld) {

                            Cleanup.release();
                            cleanupHeld = false;
                        }
                    }
                }
            }
        } catch (InterruptedException ignored) {

            // do nothing on aborts
        } catch (Throwable e) {

            // Any other failure ends the run after logging. The finally block still performs the
            // cleanup.
            Log.error(e);
        } finally {

            // Releases the hold if a throw or interrupt came between acquire and release.
            if (cleanupHeld) {

                Cleanup.release();
            }

            try {

                Boolean connected = wifiController.app.getWifiHelper().isNetworkConnected();

                if (!connected) {

                    // The stored network name is cleared only when the network is no longer
                    // connected at the end of the run.
                    wifiController.setNetworkName("");
                }

                // The reference is cleared only when the controller still points at this thread's
                // id, so a thread that ends late cannot clear the reference to a newer one.
                if (wifiController.captiveThreadId == this.getId()) {

                    wifiController.captiveThread = null;
                }
            } catch (Throwable e) {

                // Cleanup failures are logged here so the end-of-thread logging below always runs.
                Log.error(e);
            }

            Log.debug("CAP End captive check thread");

            Log.threadEnd();
        }
    }
}
