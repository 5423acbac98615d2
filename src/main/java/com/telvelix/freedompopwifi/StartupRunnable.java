/*
 * Runs the activity's startup sequence. It creates the library and the shared AppContext, starts
 * services, turns Wi-Fi on if needed, copies config switches into activity fields and settles
 * one-time preference flags. Launch mode 1 runs without UI: the library may be restarted and the
 * activity finishes. Every other mode shows the terms or the first-time prompt, starts the refresh
 * loop, location, map and lists, and finally hands page caching to CacheInitTask. Later steps read
 * SpotWiFi.app and SpotWiFi.bxLibrary, which are set at the top. An InflateException stops the
 * sequence silently; any other error is logged.
 */
package com.telvelix.freedompopwifi;

import android.view.InflateException;

class StartupRunnable implements Runnable {
    final SpotWiFi activity;

    StartupRunnable(SpotWiFi a) {
        activity = a;
    }

    public void run() {
        try {
            try {
                // This must come first, since every later step goes through SpotWiFi.bxLibrary or
                // SpotWiFi.app.
                SpotWiFi.bxLibrary = new BxLibrary(AppContext.getContext(), "YOUR_BX_LIBRARY_KEY", false);
                SpotWiFi.bxLibrary.obeyWifiSleepPolicy(false);
                SpotWiFi.app = AppContext.getInstance();
                SpotWiFi.app.getAddressTable().setActive(true);
                activity.initServices();
                // Skipped when Wi-Fi is already on or turning on, so enableWifi is not asked for
                // twice.
                if (!SpotWiFi.app.getWifiHelper().isWifiEnabled() && !SpotWiFi.app.getWifiHelper().isEnabling()) {
                    SpotWiFi.app.getWifiHelper().enableWifi();
                }
                // The switches below default to "true", so only the exact text "false" turns a
                // feature off; any other value leaves the activity's field as it was.
                if (SpotWiFi.app.getConfig().get("config_require_terms", "true").equals("false")) {
                    activity.requireTerms = false;
                }
                // Registration: "false" or "none" gives mode 0, "required" gives 2 and "login"
                // gives 3. The default "true", or any other value, matches no branch and keeps the
                // current mode. For example, "Required" changes nothing, because equals is
                // case-sensitive.
                if (SpotWiFi.app.getConfig().get("config_allow_registration", "true").equals("false") || SpotWiFi.app.getConfig().get("config_allow_registration", "true").equals("none")) {
                    activity.registrationMode = 0;
                } else if (SpotWiFi.app.getConfig().get("config_allow_registration", "true").equals("required")) {
                    activity.registrationMode = 2;
                } else if (SpotWiFi.app.getConfig().get("config_allow_registration", "true").equals("login")) {
                    activity.registrationMode = 3;
                }
                if (SpotWiFi.app.getConfig().get("config_allow_tab_usage", "true").equals("false")) {
                    activity.allowTabUsage = false;
                }
                if (SpotWiFi.app.getConfig().get("config_allow_contact_us", "true").equals("false")) {
                    activity.allowContactUs = false;
                }
                if (SpotWiFi.app.getConfig().get("config_allow_suspend", "true").equals("false")) {
                    activity.allowSuspend = false;
                }
                if (SpotWiFi.app.getConfig().get("config_allow_radio_management_setting", "true").equals("false")) {
                    activity.allowRadioManagementSetting = false;
                }
                if (SpotWiFi.app.getConfig().get("config_allow_captive_sign_in_setting", "true").equals("false")) {
                    activity.allowCaptiveSignInSetting = false;
                }
                if (SpotWiFi.app.getConfig().get("config_allow_captive_first_time_sign_in_setting", "true").equals("false")) {
                    activity.allowCaptiveFirstTimeSignInSetting = false;
                }
                // Unlike the others, this switch defaults to "false", so when the key is absent
                // the setting is turned off; only a value other than "false" keeps it.
                if (SpotWiFi.app.getConfig().get("config_allow_discover_open_hotspots_setting", "false").equals("false")) {
                    activity.allowDiscoverOpenHotspotsSetting = false;
                }
                // Phone number: "false" or "none" gives 0, "true" or "required" gives 2 and
                // "always" gives 3. The default "optional" matches none of these and leaves
                // phoneNumberMode as it was.
                if (SpotWiFi.app.getConfig().get("config_allow_phone_number", "optional").equals("false") || SpotWiFi.app.getConfig().get("config_allow_phone_number", "optional").equals("none")) {
                    activity.phoneNumberMode = 0;
                } else if (SpotWiFi.app.getConfig().get("config_allow_phone_number", "optional").equals("true") || SpotWiFi.app.getConfig().get("config_allow_phone_number", "optional").equals("required")) {
                    activity.phoneNumberMode = 2;
                } else if (SpotWiFi.app.getConfig().get("config_allow_phone_number", "optional").equals("always")) {
                    activity.phoneNumberMode = 3;
                }
                // A non-empty FirstTimeRegistered is used once: it is cleared and turned into the
                // FirstTimeRegistration flag, and commit saves both.
                if (SpotWiFi.app.getPreferences().getString("FirstTimeRegistered", "").length() > 0) {
                    SpotWiFi.app.getPreferences().putString("FirstTimeRegistered", "");
                    SpotWiFi.app.getPreferences().putBoolean("FirstTimeRegistration", true);
                    SpotWiFi.app.getPreferences().commit();
                }
                // Runs only while FirstTimeDataWarning is unset: feature 44 is set, then the flag
                // is stored, so later starts skip this block.
                if (!SpotWiFi.app.getPreferences().getBoolean("FirstTimeDataWarning", false)) {
                    SpotWiFi.app.getFeatures().set(Integer.valueOf(44), true);
                    SpotWiFi.app.getPreferences().putBoolean("FirstTimeDataWarning", true);
                    SpotWiFi.app.getPreferences().commit();
                }
                // Mode 0 builds the main layout and home tab before the terms check; because it is
                // not 1, it also continues through the else branch below.
                if (activity.launchMode.intValue() == 0) {
                    activity.setMainLayout();
                    activity.refreshStatus(true);
                    activity.btnMainTabHome(null);
                }
                // the stored checksum must match the current terms text, otherwise the terms are shown again
                // Without a preset value, the checksum of the current terms
                // text is used.
                if (activity.termsChecksum.longValue() == 0) {
                    // A non-zero preset termsChecksum is kept as it is, so the comparison below
                    // uses it instead of the checksum of the terms text.
                    activity.termsChecksum = ParseUtils.checksum(SpotWiFi.app.getConfig().getText(R.raw.terms));
                }
                // termsAccepted is true only when the stored checksum equals termsChecksum.
                Boolean termsAccepted = (SpotWiFi.app.getPreferences().getLong("FirstTimeAcceptedTermsCheckSum", 0L) == activity.termsChecksum.longValue());
                // Run without UI: the library is restarted only when terms are not required or
                // have been accepted, and the activity finishes either way.
                if (activity.launchMode.intValue() == 1) {
                    if (!activity.requireTerms || termsAccepted) {
                        BxLibrary.StartState startState = SpotWiFi.bxLibrary.getStartState();
                        // Start only from STARTED, MONITORING or SUSPENDED_USER_INTERVENTION, and
                        // then only if the status is not SUSPENDED or the account state is neither
                        // 1 nor 4. Example: status SUSPENDED with account state 4 leaves the
                        // library stopped.
                        if (startState == BxLibrary.StartState.STARTED || startState == BxLibrary.StartState.MONITORING || startState == BxLibrary.StartState.SUSPENDED_USER_INTERVENTION) {
                            if (SpotWiFi.bxLibrary.getStatus() != BxLibrary.Status.SUSPENDED || (SpotWiFi.app.getAccount().getState().intValue() != 1 && SpotWiFi.app.getAccount().getState().intValue() != 4)) {
                                SpotWiFi.bxLibrary.start();
                            }
                        }
                    }
                    // Reached whether or not start() ran.
                    activity.finish();
                } else {
                    // Until terms are accepted, radio management, captive sign-in, setting 83 and
                    // hotspot discovery are reset from config on every start.
                    if (activity.requireTerms && !termsAccepted) {
                        SpotWiFi.bxLibrary.enableRadioManagement(!SpotWiFi.app.getConfig().get("config_enable_radio_management", "true").equals("false"));
                        SpotWiFi.bxLibrary.enableCaptiveSignIn(!SpotWiFi.app.getConfig().get("config_enable_captive_sign_in", "true").equals("false"));
                        SpotWiFi.app.getFeatures().set(Integer.valueOf(83), Boolean.valueOf(SpotWiFi.app.getConfig().get("config_require_captive_first_time_sign_in", "false").equals("true")));
                        SpotWiFi.bxLibrary.enableHotspotDiscovery(SpotWiFi.app.getConfig().get("config_enable_discover_open_hotspots", "false").equals("true"));
                        Log.debug(">>> Terms must be accepted: " + Long.toString(SpotWiFi.app.getPreferences().getLong("FirstTimeAcceptedTermsCheckSum", 0L)) + " " + activity.termsChecksum.toString());
                        // showTerms is the only follow-up on this path; the library start and the
                        // first-time prompt belong to the accepted path.
                        activity.showTerms();
                    } else {
                        Log.debug(">>> Terms previously accepted: " + Long.toString(SpotWiFi.app.getPreferences().getLong("FirstTimeAcceptedTermsCheckSum", 0L)) + " " + activity.termsChecksum.toString());
                        // Same start rule as the path without UI; permissions are requested only
                        // after start() is called.
                        BxLibrary.StartState startState = SpotWiFi.bxLibrary.getStartState();
                        if (startState == BxLibrary.StartState.STARTED || startState == BxLibrary.StartState.MONITORING || startState == BxLibrary.StartState.SUSPENDED_USER_INTERVENTION) {
                            if (SpotWiFi.bxLibrary.getStatus() != BxLibrary.Status.SUSPENDED || (SpotWiFi.app.getAccount().getState().intValue() != 1 && SpotWiFi.app.getAccount().getState().intValue() != 4)) {
                                SpotWiFi.bxLibrary.start();
                                BxPermissions.requestPermissions(activity);
                            }
                        }
                        // Called whether or not the library was started.
                        activity.showFirstTimePrompt();
                    }
                    // Read after any start() above, so the stored status reflects it.
                    activity.status = SpotWiFi.bxLibrary.getStatus();
                    // Removing first leaves a single pending refreshRunnable. The 0 delay queues it
                    // right after this run.
                    activity.handler.removeCallbacks(activity.refreshRunnable);
                    activity.handler.postDelayed(activity.refreshRunnable, 0);
                    activity.refreshHomeCards(true);
                    // Location refresh, map and lists are set up on both the terms path and the
                    // accepted path.
                    SpotWiFi.app.getLocation().refresh(true, true);
                    activity.initMap();
                    activity.initLists();
                    // Runs last, after the map and lists are set up; plain execute() is used, so
                    // on API 11 and later it shares the serial executor with other tasks started
                    // the same way.
                    new CacheInitTask(this).execute(new Void[0]);
                }
            } catch (InflateException e) {
            }
        } catch (Throwable e) {
            // The inner block catches an InflateException from any step and ends startup without
            // logging; any other error ends startup here with a log entry.
            Log.error(e);
        }
    }
}
