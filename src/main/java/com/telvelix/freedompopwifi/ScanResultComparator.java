package com.telvelix.freedompopwifi;

import android.net.wifi.ScanResult;

import java.util.Comparator;

/**
 * Orders scan results strongest signal first, so lookups that take the first match find the
 * strongest entry.
 */
public class ScanResultComparator implements Comparator<ScanResult>
{
    final WifiHelper owner;

    public ScanResultComparator(WifiHelper owner)
    {
        this.owner = owner;
    }

    public int compare(ScanResult a, ScanResult b)
    {
        return Integer.compare(b.level, a.level);
    }
}
