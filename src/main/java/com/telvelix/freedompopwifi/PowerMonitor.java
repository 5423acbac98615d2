package com.telvelix.freedompopwifi;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

/**
 * Reports the device's power state: its power source, from the sticky battery broadcast, and
 * whether it is interactive.
 */
public class PowerMonitor
{
    final AppContext appContext;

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

        return power != null && power.isInteractive();
    }
}
