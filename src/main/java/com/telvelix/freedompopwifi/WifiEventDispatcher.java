/*
 * Sends app, connectivity, motion, notification and measurement events to every registered
 * WifiEventListener. All state is static: the controller set by the constructor and one shared
 * listener list, so an instance must be constructed before any dispatch reaches a listener. Each
 * dispatch method checks controller.isActive(), then calls the matching method on each listener in
 * registration order. It catches any Throwable, so failures are logged and never reach the caller.
 * App resume forces BxService work and screen-on restarts it, both before the listeners are told.
 */
package com.telvelix.freedompopwifi;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

public class WifiEventDispatcher
{
    /**
     * Static, so the AppContext of the most recently constructed dispatcher applies to all
     * dispatch calls. While it is null, every isActive() call throws NullPointerException, which
     * the dispatch methods catch and log, so no listener is notified.
     */
    private static AppContext controller = null;

    /**
     * Only stores app in the static field; constructing a second dispatcher replaces the
     * controller for every caller.
     */
    public WifiEventDispatcher(AppContext app)
    {
        try {
            controller = app;
        }catch (Exception e){ Log.error(e); }
    }

    /**
     * Does nothing; the constructor has already stored the controller.
     */
    public void initialize(){}

    /**
     * Raw list with no synchronization and no duplicate check: a listener added twice receives
     * each event twice.
     */
    private static ArrayList listeners = new ArrayList();

    /**
     * Appends in call order, which is the order listeners are notified in. Adding while a dispatch
     * is iterating on another thread can make that iteration throw
     * ConcurrentModificationException, which is then logged.
     */
    public static void addListener(WifiEventListener listener)
    { listeners.add(listener); }

    public static void dispatchActivityInVehicle()
    {
        // The try sits outside the loop, so a listener that throws stops the remaining listeners
        // from getting this event; the error is only logged.
        try{
            if(controller.isActive())
                for(Object listener : listeners)
                    ((WifiEventListener)listener).onActivityInVehicle();
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchActivityMoving()
    {
        try{
            if(controller.isActive())
                for(Object listener : listeners)
                    ((WifiEventListener)listener).onActivityMoving();
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchActivityOutOfVehicle()
    {
        try{
            if(controller.isActive())
                for(Object listener : listeners)
                    ((WifiEventListener)listener).onActivityOutOfVehicle();
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchActivityStill()
    {
        try{
            if(controller.isActive())
                for(Object listener : listeners)
                    ((WifiEventListener)listener).onActivityStill();
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchAttemptingSignIn()
    {
        try{
            if(controller.isActive())
                for(Object listener : listeners)
                    ((WifiEventListener)listener).onAttemptingSignIn();
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchAppPaused()
    {
        try{
            if(controller.isActive())
                for(Object listener : listeners)
                    ((WifiEventListener)listener).onAppPaused();
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchAppResumed(){
        try{
            if(controller.isActive()) {
                // Runs before the listeners and only when active; if it throws, no listener hears
                // of the resume.
                BxService.forceWork(true);

                for (Object listener : listeners)
                    ((WifiEventListener) listener).onAppResumed();
            }

        }catch (Throwable e){ Log.error(e); }
    }

    /**
     * The arguments go to each listener unchanged; boxed values may be null and are not checked
     * here.
     */
    public static void dispatchCancelNotification(Integer notificationId, Integer level)
    {
        try{
            if(controller.isActive())
                for(Object listener : listeners)
                    ((WifiEventListener)listener).onCancelNotification(notificationId, level);
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchCapacityMeasured(Long capacityMeasured)
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onCapacityMeasured(capacityMeasured);
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchConnected(String ssid)
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onConnected(ssid);
        }catch (Throwable e){ Log.error(e); }
    }

    /**
     * Both states go to every listener in the order the caller gave them. No comparison is made,
     * so a change between equal states is still dispatched.
     */
    public static void dispatchConnectedStateChanged(BxApproval.ConnectedState statePrevious, BxApproval.ConnectedState stateCurrent)
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onConnectedStateChanged(statePrevious, stateCurrent);
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchConnecting()
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onConnecting();
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchContactedServer()
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onContactedServer();
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchControlResumed()
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onControlResumed();
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchControlSuspended()
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onControlSuspended();
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchCountersReset()
    {
        try{
            // Unlike the other dispatch methods, a ConcurrentModificationException here is
            // swallowed without logging, and the listeners not yet reached miss this event.
            try {
                if(controller.isActive())
                for(Object listener : listeners)
                    ((WifiEventListener)listener).onCountersReset();
            }
            catch(ConcurrentModificationException e){} // Thrown when the listener list changes during iteration; ignored.
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchDataWarningMobileBytes(Long dataWarningMobileBytes)
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onDataWarningMobileBytes(dataWarningMobileBytes);
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchDataWarningWifiBytes(Long dataWarningWifiBytes)
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onDataWarningWifiBytes(dataWarningWifiBytes);
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchDisconnected()
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onDisconnected();
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchDownloaded(Integer download)
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onDownloaded(download);
        }catch (Throwable e){ Log.error(e); }
    }

    /**
     * All six values are forwarded as given; no progress arithmetic happens here.
     */
    public static void dispatchDownloading(Double progress, Double lastProgress, Integer current, Integer count, Integer total, Integer multiplier)
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onDownloading(progress, lastProgress, current, count, total, multiplier);
        }catch (Throwable e){ Log.error(e); }
    }

    /**
     * The same array instance goes to every listener, so a listener that modifies it changes what
     * later listeners see.
     */
    public static void dispatchFrequentsAvailable(String[] frequents)
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onFrequentsAvailable(frequents);
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchGcmMessage()
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onGcmMessage();
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchGcmRegistered()
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onGcmRegistered();
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchInternetAccessed()
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onInternetAccessed();
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchLocationChanged(Double latitude, Double longitude)
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onLocationChanged(latitude, longitude);
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchNetworkStateChanged()
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onNetworkStateChanged();
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchNoCaptiveMatch()
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onNoCaptiveMatch();
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchNoInternet(Boolean internetLost)
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onNoInternet(internetLost);
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchPoorConnection()
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onPoorConnection();
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchRadioNeeded(Boolean showExhaustedNotification)
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onRadioNeeded(showExhaustedNotification);
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchRssiChanged(Integer rssi)
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onRssiChanged(rssi);
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchScanResultsAvailable()
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onScanResultsAvailable();
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchScreenOff()
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onScreenOff();
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchScreenOn()
    {
        try{
            if(controller.isActive()) {

                // Called before the listeners whenever the app is active; an exception here skips
                // every onScreenOn call.
                BxService.restartWork();

                for (Object listener : listeners)
                    ((WifiEventListener)listener).onScreenOn();
            }
        }catch (Throwable e){ Log.error(e); }
    }

    /**
     * Each listener gets the same id, level and message. dispatchCancelNotification forwards an id
     * and level the same way, and matching the two is left to the listeners.
     */
    public static void dispatchShowNotification(Integer notificationId, Integer level, String message)
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onShowNotification(notificationId, level, message);
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchSignInRequired()
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onSignInRequired();
        }catch (Throwable e){ Log.error(e); }
    }

    public static void dispatchSlowInternet()
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onSlowInternet();
        }catch (Throwable e){ Log.error(e); }
    }

    /**
     * Like every dispatch method here, this runs synchronously on the caller's thread, so a slow
     * listener delays the caller.
     */
    public static void dispatchSpeedMeasured(Integer download, Long speed)
    {
        try{
            if(controller.isActive())
            for(Object listener : listeners)
                ((WifiEventListener)listener).onSpeedMeasured(download, speed);
        }catch (Throwable e){ Log.error(e); }
    }
}
