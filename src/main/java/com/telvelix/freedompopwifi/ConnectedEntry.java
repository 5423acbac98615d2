/*
 * Holds one connecteds row in memory: row id, decoded SSID, and the time in seconds it was stored,
 * starting at id 0.
 */
package com.telvelix.freedompopwifi;

public class ConnectedEntry
{

    public ConnectedEntry(ConnectedTable table1)
    {
        table = table1;
        rowId = Long.valueOf(0L);
        ssid = "";
        time = Long.valueOf(0L);
    }

    final ConnectedTable table;
    public Long rowId;
    public String ssid;
    public Long time;
}
