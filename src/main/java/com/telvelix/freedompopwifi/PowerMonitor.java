package com.telvelix.freedompopwifi;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reports the device's power source from the sticky battery broadcast.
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
}
