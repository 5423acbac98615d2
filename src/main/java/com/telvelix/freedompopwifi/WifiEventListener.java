/*
 * Declares the callbacks that WifiEventDispatcher invokes, one for each of its dispatch methods,
 * each taking the same arguments. WifiEventAdapter gives all of them empty bodies.
 */
package com.telvelix.freedompopwifi;

/**
 * Implementations are called synchronously on the thread that calls the dispatch method, and only
 * while the dispatcher's controller reports active.
 */
public interface WifiEventListener
{
    public void onActivityInVehicle();

    public void onActivityMoving();

    public void onActivityOutOfVehicle();

    public void onActivityStill();

    public void onAttemptingSignIn();

    public void onAppPaused();

    public void onAppResumed();

    /**
     * Because the types are boxed, any argument can be null; the dispatcher forwards them without
     * checks.
     */
    public void onCancelNotification(Integer notificationId, Integer level);

    public void onCapacityMeasured(Long capacityMeasured);

    public void onConnected(String ssid);

    public void onConnectedStateChanged(BxApproval.ConnectedState statePrevious, BxApproval.ConnectedState stateCurrent);

    public void onConnecting();

    public void onContactedServer();

    public void onControlResumed();

    public void onControlSuspended();

    public void onCountersReset();

    public void onDataWarningMobileBytes(Long dataWarningMobileBytes);

    public void onDataWarningWifiBytes(Long dataWarningWifiBytes);

    public void onDisconnected();

    public void onDownloaded(Integer download);

    /**
     * Receives the six download values unchanged from dispatchDownloading.
     */
    public void onDownloading(Double progress, Double lastProgress, Integer current, Integer count, Integer total, Integer multiplier);

    public void onFrequentsAvailable(String[] frequents);

    public void onGcmMessage();

    public void onGcmRegistered();

    public void onInternetAccessed();

    public void onLocationChanged(Double latitude, Double longitude);

    public void onNetworkStateChanged();

    public void onNoCaptiveMatch();

    public void onNoInternet(Boolean internetLost);

    public void onPoorConnection();

    public void onRadioNeeded(Boolean showExhaustedNotification);

    public void onRssiChanged(Integer rssi);

    public void onScanResultsAvailable();

    public void onScreenOff();

    public void onScreenOn();

    public void onShowNotification(Integer notificationId, Integer level, String message);

    public void onSignInRequired();

    public void onSlowInternet();

    /**
     * A throw from any method here is caught and logged by the dispatcher, and stops later
     * listeners from receiving that event.
     */
    public void onSpeedMeasured(Integer download, Long speed);
}
