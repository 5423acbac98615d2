/*
 * Holds one datausages row with its DataUsageBytes list. Latitude and longitude are degrees here
 * but stored scaled by 1,000,000 and encoded; bssid and ssid are plain here and encoded in
 * storage. saveUsages sets rowId after insert.
 */
package com.telvelix.freedompopwifi;

import java.util.ArrayList;

public class DataUsage
{

    public DataUsage(DataUsageTable table1)
    {
        table = table1;
        rowId = Long.valueOf(0L);
        time = Long.valueOf(0L);
        cellId = "";
        bssid = "";
        ssid = "";
        mobileRssi = Integer.valueOf(0);
        wifiRssi = Integer.valueOf(0);
        throughput = Long.valueOf(0L);
        latitude = Double.valueOf(0.0D);
        longitude = Double.valueOf(0.0D);
        accuracy = Long.valueOf(0L);
        bytes = new ArrayList();
    }

    final DataUsageTable table;
    public Long rowId;
    public Long time;
    public String cellId;
    public String bssid;
    public String ssid;
    public Integer mobileRssi;
    public Integer wifiRssi;
    public Long throughput;
    public Double latitude;
    public Double longitude;
    public Long accuracy;
    public ArrayList bytes;
}
