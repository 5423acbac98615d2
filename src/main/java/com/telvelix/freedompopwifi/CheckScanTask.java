/*
 * Background half of the approval check, started by ApprovalCheckRunnable. It either approves the
 * associated network, reposts the approval runnable with a delay and returns, or ends the check by
 * disabling wifi and resetting state. It does nothing when the system monitor is busy; otherwise
 * it holds the approval lock until its inner finally block. Checks run in a fixed order:
 * association in progress, association to a different SSID, empty scans, the captive app, location
 * movement, configured or coexisting networks, then teardown. Most early returns first replace any
 * pending approvalRunnable on mainHandler, and TaskTracker.finish runs on every path after start.
 */
package com.telvelix.freedompopwifi;

import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Holds only the runnable that started it and reaches BxApproval through owner.approval.
 */
class CheckScanTask extends AsyncTask<Void, Void, Void> {
    @Override // Thread
    protected Void doInBackground(Void... args) {
        TaskTracker.start(this, "CheckScan");
        
        try {
            // The runnable only starts this task when the monitor was not busy, so this rechecks
            // in case it became busy since; if it has, nothing is done or rescheduled.
            if (!owner.approval.appContext.getSystemMonitor().isBusy()) {
                Log.info("Start check scan task");
                // Uses acquireLock rather than the runnable's tryAcquireLock, and the runnable has
                // already released its own hold by the time this runs.
                owner.approval.acquireLock();

                try {
                    BxService.forceWork(false);

                    // Check if possibly associating
                    if (owner.approval.appContext.getWifiHelper().isAssociating()) {
                        Log.info("APP Still waiting while wifi is associating");
                        owner.approval.mainHandler.removeCallbacks(owner.approval.approvalRunnable);
                        // While associating, the whole check is retried from the runnable after
                        // speedCheckDelay.
                        owner.approval.mainHandler.postDelayed(owner.approval.approvalRunnable, owner.approval.speedCheckDelay);
                        Log.info("End check scan task (associating)");
                        return null;
                    }
                    
                    // An associated wifi whose SSID equals the approved one needs nothing here and
                    // falls through to the final state reset.
                    if (owner.approval.appContext.getWifiHelper().isAssociated()) {
                        // Approve an associated wifi that differs from the approved one
                        if (!owner.approval.approvedWifi.getSsid().equalsIgnoreCase(owner.approval.appContext.getWifiHelper().getSsid())) {
                            // The manual pending flag is cleared before the approval replaces the
                            // approved SSID.
                            owner.approval.setManualPending(false);
                            // Event 18002 is logged only for NEAR_CHECK and FAR_CHECK, not for
                            // MANUAL_CHECK.
                            if (owner.approval.getApprovalState() == CheckType.NEAR_CHECK || owner.approval.getApprovalState() == CheckType.FAR_CHECK) {
                                owner.approval.appContext.getEventLogger().logEvent(18002, owner.approval.appContext.getWifiHelper().getSsid(), NotificationLevel.APPROVED);
                            }
                            Log.info("APP Approving a manually configured wifi" +
                                (owner.approval.approvedWifi.getSsid().length() > 0 ? " (from \"" + owner.approval.approvedWifi.getSsid() + "\")" : ""));
                            owner.approval.approve(CheckType.STARTING, false, false, false, owner.approval.appContext.getWifiHelper().getBssid(), owner.approval.appContext.getWifiHelper().getSsid(), "");
                            owner.approval.onScanResultsReceived();
                        }
                    } else if (owner.approval.appContext.getWifiHelper().isWifiEnabled()) {
                        // No scan results yet
                        if (owner.approval.appContext.getWifiHelper().getScanEntries().size() == 0) {
                            // While a scan is still running the runnable is reposted, waiting
                            // speedCheckInterval after an earlier empty result and speedCheckDelay
                            // otherwise.
                            if (owner.approval.appContext.getWifiHelper().isScanning()) {
                                Log.info("APP Still waiting for wifi scan" + 
                                    (owner.approval.approvalActive ? " (last was empty)" : ""));
                                owner.approval.mainHandler.removeCallbacks(owner.approval.approvalRunnable);
                                owner.approval.mainHandler.postDelayed(owner.approval.approvalRunnable, owner.approval.approvalActive ? owner.approval.speedCheckInterval : owner.approval.speedCheckDelay);
                            } else if (owner.approval.getApprovalState() == CheckType.MANUAL_CHECK || owner.approval.getApprovalState() == CheckType.NEAR_CHECK || owner.approval.getApprovalState() == CheckType.FAR_CHECK) {
                                // The scan finished empty, so end the check
                                owner.approval.approvalActive = true;
                                // approvalActive was set just above, so the next empty scan while
                                // scanning waits speedCheckInterval. This teardown logs no event
                                // and does not reset the system monitor, unlike the one in
                                // ApprovalCheckRunnable.
                                if (owner.approval.getEnabledWifiTicks() > 0 || owner.approval.appContext.getSettings().isAutoMode()) {
                                    if (owner.approval.appContext.getWifiHelper().isWifiEnabled() && !owner.approval.appContext.getWifiHelper().hasPendingConfig()) {
                                        Log.info("APP Disabling wifi");
                                        owner.approval.disableWifi();
                                    }
                                }
                                owner.approval.initState();
                                KeepAliveTimer.reset();
                                KeepAliveTimer.start();
                            }
                            // Reached for every empty-scan case, including states outside the
                            // three check states, where nothing is rescheduled.
                            Log.info("End check scan task (scanning)");
                            return null;
                        } else {
                            // A non-empty scan resets the flag, so the next empty scan waits
                            // speedCheckDelay again.
                            owner.approval.approvalActive = false;
                        }

                        // Wait if the Captive app might still be active
                        if (owner.approval.appContext.getCaptive().isCaptiveActive()) {
                            // When captive is active but no longer available, a running scan
                            // defers the decision; once scanning stops, the captive state is
                            // cleared and reset and the check continues below.
                            if (!owner.approval.appContext.getCaptive().isCaptiveAvailable()) {
                                if (owner.approval.appContext.getWifiHelper().isScanning()) {
                                    Log.info("APP Still waiting for wifi scan");
                                    owner.approval.mainHandler.removeCallbacks(owner.approval.approvalRunnable);
                                    owner.approval.mainHandler.postDelayed(owner.approval.approvalRunnable, owner.approval.speedCheckDelay);
                                    Log.info("End check scan task (captive)");
                                    return null;
                                } else {
                                    Log.info("APP Captive is no longer available, so clear it");
                                    owner.approval.appContext.getCaptive().clearCaptive();
                                    owner.approval.appContext.getCaptive().resetCaptive();
                                }
                            } else {
                                Log.info("APP Captive is still available");
                            }
                        }
                        
                        // If there is not a pending request then scan
                        if (!owner.approval.isRequestPending(owner.approval.lastCaller)) {
                            // The location test runs only for MANUAL_CHECK and FAR_CHECK, not
                            // NEAR_CHECK.
                            if (owner.approval.getApprovalState() == CheckType.MANUAL_CHECK || owner.approval.getApprovalState() == CheckType.FAR_CHECK) {
                                // Requires both hasFreshFix(2000) and hasFixWithin(240000);
                                // otherwise the else branch either waits for location or clears
                                // the approval.
                                if (owner.approval.appContext.getLocation().hasFreshFix(20 * 100) && owner.approval.appContext.getLocation().hasFixWithin(240 * 1000)) {
                                    owner.approval.appContext.getLocation().clearFix();
                                    long distance = owner.approval.appContext.getLocation().distanceFrom(owner.approval.lastLatitude, owner.approval.lastLongitude);
                                    // Only moves larger than 16000, in distanceFrom's units, store
                                    // the new position and retest the downloaded areas; e.g. 20000
                                    // updates it, 15000 changes nothing.
                                    if (distance > 16000) {
                                        owner.approval.lastLatitude = owner.approval.appContext.getLocation().getLatitude();
                                        owner.approval.lastLongitude = owner.approval.appContext.getLocation().getLongitude();
                                        // Coordinates are stored as degrees times 1e6 rounded to a
                                        // long, e.g. 51.507351 becomes 51507351.
                                        owner.approval.appContext.getPreferences().putLong("PreapprovedLastLatitude", Math.round(owner.approval.lastLatitude * 1e6));
                                        owner.approval.appContext.getPreferences().putLong("PreapprovedLastLongitude", Math.round(owner.approval.lastLongitude * 1e6));
                                        owner.approval.appContext.getPreferences().commit();
                                        
                                        try {
                                            // Starts as outside and flips on the first area whose
                                            // centre lies within its range, so an empty address
                                            // table counts as outside.
                                            boolean outside = true;
                                            Double latitude = owner.approval.appContext.getLocation().getLatitude();
                                            Double longitude = owner.approval.appContext.getLocation().getLongitude();
                                            for (AddressRecord region : (ArrayList<AddressRecord>) owner.approval.appContext.getAddressTable().getEditable()) {
                                                if (GeoDistance.distance(latitude, longitude, region.latitude, region.longitude) <= region.range) {
                                                    outside = false;
                                                    break;
                                                }
                                            }
                                            
                                            if (outside) {
                                                // Both branches only log, with the coordinates
                                                // passed through Log.mask; neither changes approval
                                                // state.
                                                Log.info("APP Outside downloaded area: " + Log.mask(latitude.toString() + "," + longitude.toString()));
                                            } else {
                                                Log.info("APP Still within downloaded area: " + Log.mask(latitude.toString() + "," + longitude.toString()));
                                            }
                                        } catch (Exception error) {
                                            // Any failure while reading the areas clears the
                                            // approval.
                                            owner.approval.clearApproval();
                                        }
                                    }
                                } else {
                                    // No recent location fix
                                    if (owner.approval.appContext.getLocation().isWaiting()) {
                                        Log.info("APP Still waiting for location");
                                        owner.approval.mainHandler.removeCallbacks(owner.approval.approvalRunnable);
                                        owner.approval.mainHandler.postDelayed(owner.approval.approvalRunnable, owner.approval.speedCheckDelay);
                                        Log.info("End check scan task (location)");
                                        return null;
                                    } else {
                                        owner.approval.appContext.getEventLogger().logEvent(18026, "", NotificationLevel.SYSTEM);
                                        owner.approval.clearApproval();
                                    }
                                }
                            }
                            
                            // Check for a managed wifi nearby
                            if (owner.approval.getApprovalState() == CheckType.MANUAL_CHECK || owner.approval.getApprovalState() == CheckType.NEAR_CHECK) {
                                // Only in auto mode with feature 86 off does a running scan
                                // postpone the nearby check.
                                if (owner.approval.appContext.getSettings().isAutoMode() && !owner.approval.appContext.getFeatures().isEnabled(86)) {
                                    if (owner.approval.appContext.getWifiHelper().isScanning()) {
                                        Log.info("APP Still waiting for wifi scan");
                                        owner.approval.mainHandler.removeCallbacks(owner.approval.approvalRunnable);
                                        owner.approval.mainHandler.postDelayed(owner.approval.approvalRunnable, owner.approval.speedCheckDelay);
                                        Log.info("End check scan task (scanning)");
                                        return null;
                                    }
                                }
                                
                                // The request age picks the wait: younger than retryPauseDelay
                                // pauses, otherwise younger than postapprovalRetry looks for a
                                // visible configured network. The coexisting-app test further down
                                // is a separate check against approvalRetryDelay.
                                if (owner.approval.lastApprovalRequestTicks > Clock.now() - owner.approval.retryPauseDelay) {
                                    Log.info("APP Pause and wait to retry");
                                    owner.approval.mainHandler.removeCallbacks(owner.approval.approvalRunnable);
                                    owner.approval.mainHandler.postDelayed(owner.approval.approvalRunnable, owner.approval.speedCheckRetry);
                                    Log.info("End check scan task (retry)");
                                    return null;
                                } else if (owner.approval.lastApprovalRequestTicks > Clock.now() - owner.approval.postapprovalRetry) {
                                    ArrayList<SavedNetwork> configList = owner.approval.appContext.getWifiHelper().getSavedNetworks();
                                    if (configList.size() > 0) {
                                        // Matching tries BSSID and SSID first, then SSID alone
                                        // with an empty BSSID; the fixed SSID literal is skipped,
                                        // and no signal threshold is applied here, unlike in the
                                        // runnable.
                                        for (KnownBssid scan : (ArrayList<KnownBssid>) owner.approval.appContext.getWifiHelper().getScanEntries(false)) {
                                            if (scan.ssid.equals("attwifi")) {
                                                continue;
                                            }
                                            SavedNetwork config = owner.approval.appContext.getWifiHelper().findSavedNetwork(scan.bssid, scan.ssid, configList);
                                            if (config == null) {
                                                config = owner.approval.appContext.getWifiHelper().findSavedNetwork("", scan.ssid, configList);
                                            }
                                            if (config != null) {
                                                Log.info("APP Still waiting for configured wifi to associate");
                                                owner.approval.mainHandler.removeCallbacks(owner.approval.approvalRunnable);
                                                // A visible configured network waits
                                                // screenCheckDelay, not a speed-check delay.
                                                owner.approval.mainHandler.postDelayed(owner.approval.approvalRunnable, owner.approval.screenCheckDelay);
                                                Log.info("End check scan task (configured)");
                                                return null;
                                            }
                                        }
                                    }
                                }
                                
                                // Give a coexisting datasaver app time to associate
                                if (owner.approval.lastApprovalRequestTicks > Clock.now() - owner.approval.approvalRetryDelay) {
                                    // The timer state is refreshed first. If the top package name
                                    // contains "datasaver" in any case, the check waits
                                    // screenCheckRetry; otherwise it falls through to teardown.
                                    owner.approval.appContext.getTimers().refreshState();
                                    String visiblePackage = AppInfo.getTopPackage();
                                    if (visiblePackage.toLowerCase().contains("datasaver")) {
                                        Log.info("APP Still waiting for coexisting app to associate: " + visiblePackage);
                                        owner.approval.mainHandler.removeCallbacks(owner.approval.approvalRunnable);
                                        owner.approval.mainHandler.postDelayed(owner.approval.approvalRunnable, owner.approval.screenCheckRetry);
                                        Log.info("End check scan task (coexist)");
                                        return null;
                                    }
                                }
                            }
                            
                            // Reaching this point with no pending request ends the check for NONE
                            // and the three check states; unlike the runnable's teardown, the
                            // system monitor is not reset.
                            if (owner.approval.getApprovalState() == CheckType.NONE || owner.approval.getApprovalState() == CheckType.MANUAL_CHECK || owner.approval.getApprovalState() == CheckType.NEAR_CHECK || owner.approval.getApprovalState() == CheckType.FAR_CHECK) {
                                owner.approval.appContext.getEventLogger().logEvent(18021, "", NotificationLevel.SYSTEM);
                                owner.approval.clearCaptiveState();
                                if (owner.approval.getEnabledWifiTicks() > 0 || owner.approval.appContext.getSettings().isAutoMode()) {
                                    if (owner.approval.appContext.getWifiHelper().isWifiEnabled() && !owner.approval.appContext.getWifiHelper().hasPendingConfig()) {
                                        Log.info("APP Disabling wifi");
                                        owner.approval.disableWifi();
                                    }
                                }
                                owner.approval.initState();
                                KeepAliveTimer.reset();
                                KeepAliveTimer.start();
                            }
                        }
                    }
                    
                    // Resets any check state still set after the branches above, including after
                    // an approval or while a request is pending; after the teardown it repeats
                    // initState.
                    if (owner.approval.getApprovalState() == CheckType.MANUAL_CHECK || owner.approval.getApprovalState() == CheckType.NEAR_CHECK || owner.approval.getApprovalState() == CheckType.FAR_CHECK) {
                        owner.approval.initState();
                    }
                } catch (Exception error) {
                    // Errors inside the lock are logged, and the finally releases the lock on the
                    // early returns as well.
                    Log.error(error);
                } finally {
                    // Release the approval lock
                    owner.approval.releaseLock();
                }
                
                // Logged only on the normal path; each early return logs its own End line instead.
                Log.info("End check scan task");
            }
        } catch (Throwable error) {
            // The outer catch covers failures outside the lock, such as the busy check itself.
            Log.error(error);
        } finally {
            // Also on the early returns
            TaskTracker.finish(this);
        }

        return null; 
    }
    
    CheckScanTask(ApprovalCheckRunnable owner) { this.owner = owner; }
    final ApprovalCheckRunnable owner;
}
