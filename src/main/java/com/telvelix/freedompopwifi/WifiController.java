package com.telvelix.freedompopwifi;

/**
 * The captive portal state of the Wi-Fi network (AppContext.getCaptive()): the network where a
 * portal was met, kept until it is cleared, and whether that network is still in range.
 */
public class WifiController {
    final AppContext app;
    private String captiveBssid = "";
    private String captiveSsid = "";

    public WifiController(AppContext app) {
        this.app = app;
    }

    /** Records the network whose portal is being handled (by the captive check). */
    public synchronized void setCaptive(String bssid, String ssid) {
        captiveBssid = bssid;
        captiveSsid = ssid;
    }

    /** @return true while a portal's network is recorded */
    public synchronized Boolean isCaptiveActive() {
        return captiveSsid.length() > 0;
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
        captiveBssid = "";
        captiveSsid = "";
    }

    /** Tells the listeners that no portal is matched any more. */
    public void resetCaptive() {
        WifiEventDispatcher.dispatchNoCaptiveMatch();
    }
}
