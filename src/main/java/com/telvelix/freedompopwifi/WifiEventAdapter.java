/*
 * Implements every WifiEventListener callback with an empty body, so a subclass can override only
 * the events it cares about. Once an instance is passed to WifiEventDispatcher.addListener, each
 * dispatched event reaches the subclass's override or falls through to the empty default here.
 */
package com.telvelix.freedompopwifi;

import android.content.Intent;

public class WifiEventAdapter implements WifiEventListener
{
    /**
     * Each empty body returns at once, so an event a subclass does not override costs only the
     * call.
     */
    @Override
    public void onActivityInVehicle()
    {

    }

    @Override
    public void onActivityMoving()
    {

    }

    @Override
    public void onActivityOutOfVehicle()
    {

    }

    @Override
    public void onActivityStill(){

    }

    @Override
    public void onAttemptingSignIn(){

    }

    @Override
    public void onAppPaused(){

    }

    @Override
    public void onAppResumed(){

    }

    /**
     * Not declared by WifiEventListener, so WifiEventDispatcher never calls it; only code holding
     * a WifiEventAdapter reference can reach this hook.
     */
    public void onNewIntent(Intent intent){

    }

    @Override
    public void onCancelNotification(Integer notificationId, Integer level)
    {

    }

    @Override
    public void onCapacityMeasured(Long capacityMeasured)
    {

    }

    @Override
    public void onConnected(String ssid)
    {

    }

    /**
     * An override receives the previous and current state exactly as they were passed to
     * dispatchConnectedStateChanged.
     */
    @Override
    public void onConnectedStateChanged(BxApproval.ConnectedState statePrevious, BxApproval.ConnectedState stateCurrent)
    {

    }

    @Override
    public void onConnecting()
    {

    }

    @Override
    public void onContactedServer()
    {

    }

    @Override
    public void onControlResumed()
    {

    }

    @Override
    public void onControlSuspended()
    {

    }

    @Override
    public void onCountersReset()
    {

    }

    @Override
    public void onDataWarningMobileBytes(Long dataWarningMobileBytes)
    {

    }

    @Override
    public void onDataWarningWifiBytes(Long dataWarningWifiBytes)
    {

    }

    @Override
    public void onDisconnected()
    {

    }

    @Override
    public void onDownloaded(Integer download)
    {

    }

    @Override
    public void onDownloading(Double progress, Double lastProgress, Integer current, Integer count, Integer total, Integer multiplier)
    {

    }

    @Override
    public void onFrequentsAvailable(String[] frequents)
    {

    }

    @Override
    public void onGcmMessage()
    {

    }

    @Override
    public void onGcmRegistered()
    {

    }

    @Override
    public void onInternetAccessed()
    {

    }

    @Override
    public void onLocationChanged(Double latitude, Double longitude)
    {

    }

    @Override
    public void onNetworkStateChanged()
    {

    }

    @Override
    public void onNoCaptiveMatch()
    {

    }

    @Override
    public void onNoInternet(Boolean internetLost)
    {

    }

    @Override
    public void onPoorConnection()
    {

    }

    @Override
    public void onRadioNeeded(Boolean showExhaustedNotification)
    {

    }

    @Override
    public void onRssiChanged(Integer rssi)
    {

    }

    @Override
    public void onScanResultsAvailable()
    {

    }

    @Override
    public void onScreenOff()
    {

    }

    @Override
    public void onScreenOn()
    {

    }

    @Override
    public void onShowNotification(Integer notificationId, Integer level, String message)
    {

    }

    @Override
    public void onSignInRequired()
    {

    }

    @Override
    public void onSlowInternet()
    {

    }

    /**
     * Boxed parameters can arrive null because the dispatcher forwards them unchecked. Unboxing a
     * null in an override throws NullPointerException, which the dispatcher catches and logs.
     */
    @Override
    public void onSpeedMeasured(Integer download, Long speed)
    {

    }
}
