package com.telvelix.freedompopwifi;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

/**
 * Reports the device's power state: its power source, from the sticky battery broadcast, whether
 * it is interactive (screen on) and since when it is not, and doze.
 */
public class PowerMonitor
{
    final AppContext appContext;
    /** When this monitor first saw the screen off (Clock time), 0 while it is on. */
    private volatile long screenOffSince = 0L;

    public PowerMonitor(AppContext appContext)
    {
        this.appContext = appContext;
    }

    public Boolean isPluggedIn()
    {
        Intent battery = AppContext.getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /** @return true while the device is awake for the user (screen on) */
    public Boolean isInteractive()
    {
        PowerManager power = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);

        boolean on = power != null && power.isInteractive();
        if (on)
            screenOffSince = 0L;
        else if (screenOffSince == 0L)
            screenOffSince = Clock.now();
        return on;
    }

    /** @return true when the screen has been off for at least ms, counted from when it was first seen off */
    public Boolean isScreenOffFor(Long ms)
    {
        return !isInteractive() && screenOffSince <= Clock.now() - ms;
    }

    /** @return true while the device is in doze (idle) mode */
    public Boolean isDeviceIdle()
    {
        PowerManager power = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);

        return power != null && power.isDeviceIdleMode();
    }
}
