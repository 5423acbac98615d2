/*
 * Decides, on the approval handler, whether the current wifi check should wait, end, or pass to a
 * background CheckScanTask. It first waits briefly for another holder of the approval lock. It
 * then does one of three things: reposts itself on approval.mainHandler with one of several
 * delays, tears the check down and restarts KeepAliveTimer, or starts the task. Each repost
 * removes any pending approvalRunnable first, so only one copy stays queued. All shared state
 * lives on the BxApproval instance: the lock, lastScanTicks, lastApprovalRequestTicks,
 * periodicScanRunning and the delay fields.
 */
package com.telvelix.freedompopwifi;

import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;

/**
 * Its only field is the BxApproval it reads and updates, and CheckScanTask reaches that same
 * object through this runnable.
 */
class ApprovalCheckRunnable implements Runnable {
    public void run() { 
        try {
            // Wait up to two seconds while another thread holds the lock
            for (int lockIndex = 0, lockCount = 10; lockIndex < lockCount; lockIndex++) {
                try {
                    // Ten polls of 200 ms give the two-second ceiling, and the loop leaves early
                    // as soon as nobody else holds the lock; tryAcquireLock below makes the real
                    // decision either way.
                    if (!approval.isLockedByOther()) {
                        break;
                    }
                    Thread.sleep(200);
                } catch (Exception error) {
                    // An interrupted sleep or a failing lock query only ends the wait early; the
                    // lock attempt below still runs.
                    break;
                }
            }
            
            // If the lock is still held elsewhere, the else branch reposts this runnable after
            // busyRetryDelay instead of blocking the handler.
            if (approval.tryAcquireLock()) {
                try {
                    // Stamped before any early return, so it records every run that obtained the
                    // lock.
                    approval.lastScanTicks = Clock.now();

                    // While the system is busy and a scan is running, wait for scan results
                    if (approval.appContext.getSystemMonitor().isBusy() && approval.appContext.getWifiHelper().isScanning()) {
                        // With no entries yet the check retries after speedCheckDelay; with
                        // entries but a request younger than scoutDelay it retries after
                        // speedCheckRetry to let the scan fill in.
                        if (approval.appContext.getWifiHelper().getScanEntries().size() == 0) {
                            Log.info("APP Suspended, still waiting for wifi scan");
                            // Removing first keeps a single pending approvalRunnable on the
                            // handler.
                            approval.mainHandler.removeCallbacks(approval.approvalRunnable);
                            approval.mainHandler.postDelayed(approval.approvalRunnable, approval.speedCheckDelay);
                            Log.info("End check scan task (suspended)");
                            return;
                        } else if (approval.lastApprovalRequestTicks > Clock.now() - approval.scoutDelay) {
                            Log.info("APP Suspended, pause and wait for more scan");
                            approval.mainHandler.removeCallbacks(approval.approvalRunnable);
                            approval.mainHandler.postDelayed(approval.approvalRunnable, approval.speedCheckRetry);
                            Log.info("End check scan task (suspended)");
                            return;
                        }
                    }
                    
                    Long checkDuration;
                    // Only auto mode in the FAR_CHECK state uses signatureDelay as the check's
                    // lifetime; every other combination uses preapprovedDelay.
                    if (approval.appContext.getSettings().isAutoMode() && approval.getApprovalState() == CheckType.FAR_CHECK) {
                        checkDuration = approval.signatureDelay;
                    } else {
                        checkDuration = approval.preapprovedDelay;
                    }
                    
                    // Finish the check when busy or when the last request is older than the delay
                    if (approval.appContext.getSystemMonitor().isBusy() || approval.lastApprovalRequestTicks < Clock.now() - checkDuration) {
                        // Teardown applies only to the three check states; in any other state only
                        // the keep-alive timer is restarted before returning.
                        if (approval.getApprovalState() == CheckType.MANUAL_CHECK || approval.getApprovalState() == CheckType.NEAR_CHECK || approval.getApprovalState() == CheckType.FAR_CHECK) {
                            approval.appContext.getEventLogger().logEvent(18021, "", NotificationLevel.SYSTEM);
                            // Captive and monitor state are cleared before wifi is touched and
                            // before initState resets the approval state.
                            approval.clearCaptiveState();
                            approval.appContext.getSystemMonitor().resetMonitor();
                            
                            // Wifi is turned off only when getEnabledWifiTicks is positive or auto
                            // mode is on, and then only if wifi is on and no saved configuration
                            // is pending.
                            if (approval.getEnabledWifiTicks() > 0 || approval.appContext.getSettings().isAutoMode()) {
                                if (approval.appContext.getWifiHelper().isWifiEnabled() && !approval.appContext.getWifiHelper().hasPendingConfig()) {
                                    Log.info("APP Disabling wifi");
                                    approval.disableWifi();
                                }
                            }
                            
                            approval.initState();
                        }
                        // Runs for every finished check, whether or not the state was torn down.
                        KeepAliveTimer.reset();
                        KeepAliveTimer.start();
                        return;
                    } else {
                        // Looks for a visible network that matches a saved configuration, so a
                        // configured network gets time to associate before a managed one is looked
                        // for.
                        ArrayList<SavedNetwork> configList = approval.appContext.getWifiHelper().getSavedNetworks();
                        ArrayList<KnownBssid> scanList = approval.appContext.getWifiHelper().getScanEntries();
                        for (KnownBssid scan : scanList) {
                            // Skipped are entries with this fixed SSID, entries weaker than the
                            // feature value getInt(5), and the SSID wifi is currently on.
                            if (scan.ssid.equals("attwifi")) {
                                continue;
                            }
                            if (scan.level < approval.appContext.getFeatures().getInt(5)) {
                                continue;
                            }
                            if (approval.appContext.getWifiHelper().getSsid().equalsIgnoreCase(scan.ssid)) {
                                continue;
                            }
                            // Matching uses both BSSID and SSID against the list fetched once
                            // above.
                            SavedNetwork config = approval.appContext.getWifiHelper().findSavedNetwork(scan.bssid, scan.ssid, configList);
                            if (config != null) {
                                // A match holds the check only while the last request is younger
                                // than postapprovalDelay; e.g. with postapprovalDelay 30000 and a
                                // request 10000 ago, it waits, but at 40000 ago the loop acts on
                                // nothing and the task starts.
                                if (approval.lastApprovalRequestTicks > Clock.now() - approval.postapprovalDelay) {
                                    Log.info("APP Waiting for configured wifi to associate before looking for a managed");
                                    // A connect is issued only when wifi is neither associating
                                    // nor associated, so repeated runs don't interrupt an attempt
                                    // already under way.
                                    if (!approval.appContext.getWifiHelper().isAssociating() && !approval.appContext.getWifiHelper().isAssociated()) {
                                        approval.appContext.getWifiHelper().connectToSavedNetwork(config);
                                    }
                                    approval.mainHandler.removeCallbacks(approval.approvalRunnable);
                                    approval.mainHandler.postDelayed(approval.approvalRunnable, approval.speedCheckRetry);
                                    Log.info("End check scan task (configured)");
                                    return;
                                }
                            }
                        }
                    }

                    // Persist the wifi entries once after a periodic scan
                    if (approval.periodicScanRunning && approval.appContext.getWifiHelper().isWifiEnabled()) {
                        // Cleared before persisting, so the entries are saved once per periodic
                        // scan even if persist throws.
                        approval.periodicScanRunning = false;
                        approval.appContext.getLocations().persist(approval.appContext.getWifiHelper().getScanEntries(false), true);
                    }
                    
                    // The task takes the approval lock itself; the finally below releases this
                    // runnable's hold as soon as the task has been started, not when it ends.
                    AsyncTask<Void, Void, Void> task = new CheckScanTask(this);
                    // From Honeycomb on, plain execute() runs tasks one at a time on a serial
                    // executor, so the thread pool is requested explicitly to run this task
                    // alongside other AsyncTasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        task.execute();
                    }
                } catch (Exception error) {
                    // Errors inside the locked block are logged, and the finally still releases
                    // the lock.
                    Log.error(error);
                } finally {
                    // Release the approval lock
                    approval.releaseLock();
                }
            } else {
                Log.info("APP Another approval task is busy");
                approval.mainHandler.removeCallbacks(approval.approvalRunnable);
                approval.mainHandler.postDelayed(approval.approvalRunnable, approval.busyRetryDelay);
                Log.info("End check scan task (busy)");
            }
        } catch (Throwable error) {
            // Catches anything else, including failures in the wait loop, so no exception escapes
            // to the handler thread.
            Log.error(error);
        }
    }
    
    ApprovalCheckRunnable(BxApproval approval) { this.approval = approval; }
    final BxApproval approval;
}
