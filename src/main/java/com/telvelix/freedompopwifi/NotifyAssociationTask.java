/*
 * Builds and logs the association event for the approved wifi, then asks BxService to check
 * notifications. The event code and level come from the current config's approval type and
 * preapproval flag. The label starts as the connected SSID and can be replaced in turn by the
 * preapproved area's SSID, that area's trader notice or tag, and finally the current config's
 * trader notice or tag. Nothing is logged unless wifi is associated and a preapproval entry
 * exists.
 */
package com.telvelix.freedompopwifi;

import android.os.AsyncTask;

class NotifyAssociationTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... args) {
        TaskTracker.start(this, "NotifyAssociation");
        Log.info("Start notify association task");
        try {
            if (owner.approval.appContext.getWifiHelper().isAssociated()) {
                PreapprovalEntry preapproval = owner.approval.approvedWifi.getPreapproval();
                if (preapproval != null) {
                    Integer eventAction = 18002;
                    String eventLabel = owner.approval.appContext.getWifiHelper().getSsid();
                    Integer level = NotificationLevel.APPROVED;
                    // Approval type 1 or 3 with a preapproved current config logs 18003 with
                    // PREAPPROVED. Everything else logs 18002 with APPROVED.
                    if (owner.approval.appContext.getCurrentConfig().getApprovalType().intValue() == ApprovedWifi.TYPE_PREAPPROVED || 
                        owner.approval.appContext.getCurrentConfig().getApprovalType().intValue() == ApprovedWifi.TYPE_APPROVED) {
                        if (owner.approval.appContext.getCurrentConfig().isPreapproved()) {
                            eventAction = 18003;
                            level = NotificationLevel.PREAPPROVED;
                        }
                    }
                    
                    // With an id of zero, or with no area for the id, the label stays the
                    // connected SSID.
                    if (preapproval.preapprovedId != 0) {
                        // Use the preapproved area's name or its trader's text as the label
                        AddressRecord trackedArea = owner.approval.appContext.getAddressTable().getById(preapproval.preapprovedId);
                        if (trackedArea != null) {
                            Log.info("APP Preapproved notification for " + trackedArea.id.toString() +
                                " " + trackedArea.ssid + " " + trackedArea.address + ", " + preapproval.bssid.toString() +
                                " " + preapproval.signal);
                            // The area SSID replaces the label only when it is non-empty and
                            // differs from the connected SSID ignoring case; e.g. area "Lobby"
                            // while connected to "lobby" keeps "lobby".
                            if (trackedArea.ssid.length() > 0 && !trackedArea.ssid.equalsIgnoreCase(owner.approval.appContext.getWifiHelper().getSsid())) {
                                eventLabel = trackedArea.ssid;
                            }
                            
                            TraderInfo trader = owner.approval.appContext.getTraderTable().findTrader(trackedArea.buyTag);
                            if (trader != null) {
                                Log.info("APP Preapproved trader notification for " + trader.name + ", " + trader.tag + ", " + trader.notice);
                                // A notice wins over a tag, and a trader with both empty leaves
                                // the previous label.
                                if (trader.notice.length() > 0) {
                                    eventLabel = trader.notice;
                                } else if (trader.tag.length() > 0) {
                                    eventLabel = trader.tag;
                                }
                            }
                        }
                    }
                    
                    // Checked last, so a current-config trader overrides any label chosen from the
                    // preapproved area.
                    if (owner.approval.appContext.getCurrentConfig().getTraderId().length() > 0) {
                        TraderInfo trader = owner.approval.appContext.getTraderTable().findTrader(owner.approval.appContext.getCurrentConfig().getTraderId());
                        if (trader != null) {
                            Log.info("APP Approved trader notification for " + trader.name + ", " + trader.tag + ", " + trader.notice);
                            if (trader.notice.length() > 0) {
                                eventLabel = trader.notice;
                            } else if (trader.tag.length() > 0) {
                                eventLabel = trader.tag;
                            }
                        }
                    }

                    owner.approval.appContext.getEventLogger().logEvent(eventAction, eventLabel, level);
                    
                    // Runs only after an event was logged, so a missing association or preapproval
                    // triggers no notification check.
                    BxService.checkNotifications();
                }
            }
        } catch (Throwable error) {
            Log.error(error);
        }
        TaskTracker.finish(this);
        return null;
    }   
    
    NotifyAssociationTask(NotifyAssociationScheduler owner) { this.owner = owner; }
    final NotifyAssociationScheduler owner;
}
