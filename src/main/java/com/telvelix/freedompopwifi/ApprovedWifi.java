package com.telvelix.freedompopwifi;

/**
 * The network BxApproval has approved, and the config the device is joining or on
 * (AppContext.getCurrentConfig()): its SSID and BSSID, how it was approved, and the preapproved
 * record it matched.
 */
public class ApprovedWifi {
    /** How the network was approved (getApprovalType): joined by the user, or by the engine. */
    public static final int TYPE_MANUAL = 0;
    public static final int TYPE_PREAPPROVED = 1;
    public static final int TYPE_TRADER = 2;
    public static final int TYPE_APPROVED = 3;

    final BxApproval approval;
    private Integer type = TYPE_MANUAL;
    private String bssid = "";
    private String ssid = "";
    private AddressRecord record = null;
    private PreapprovalEntry preapproval = null;

    ApprovedWifi(BxApproval approval) {
        this.approval = approval;
    }

    /** Approves a network; record is its approved or preapproved hotspot, or null. */
    synchronized void set(Integer type, String bssid, String ssid, AddressRecord record, Integer signal) {
        this.type = type;
        this.bssid = bssid;
        this.ssid = ssid;
        this.record = record;
        preapproval = new PreapprovalEntry();
        preapproval.preapprovedId = record != null ? record.id : 0L;
        preapproval.bssid = bssid;
        preapproval.signal = signal;
    }

    synchronized void clear() {
        type = TYPE_MANUAL;
        bssid = "";
        ssid = "";
        record = null;
        preapproval = null;
    }

    /** @return the approval of the network, null while none is approved */
    public synchronized PreapprovalEntry getPreapproval() {
        return preapproval;
    }

    public synchronized String getSsid() {
        return ssid;
    }

    public synchronized String getBssid() {
        return bssid;
    }

    synchronized AddressRecord getRecord() {
        return record;
    }

    /** @return TYPE_MANUAL, TYPE_PREAPPROVED, TYPE_TRADER or TYPE_APPROVED */
    public synchronized Integer getApprovalType() {
        return type;
    }

    /** @return true when the network matched an approved or preapproved hotspot */
    public synchronized Boolean isPreapproved() {
        return record != null;
    }

    /** @return the tag of the trader selling the hotspot, "" for none */
    public synchronized String getTraderId() {
        return record != null && record.buyTag != null ? record.buyTag : "";
    }

    /** Stamps the hotspot as visited (visitedid, in seconds) while the device is on it. */
    public void checkVisited() {
        AddressRecord visited = getRecord();
        WifiHelper wifi = approval.appContext.getWifiHelper();
        if (visited != null && wifi.isAssociated() && wifi.getSsid().equalsIgnoreCase(getSsid())) {
            PreapprovedDao table = approval.appContext.getAddressTable();
            synchronized (table.getLock()) {
                try {
                    table.beginWrite("visitedPreapproved");
                    table.updateVisitedId(visited, Clock.now() / 1000);
                } finally {
                    table.endWrite();
                }
            }
        }
    }
}
