/*
 * Holds one datausagebytes row of tx and rx counts; saveUsages ignores usageId and writes the
 * owning usage's rowId.
 */
package com.telvelix.freedompopwifi;

public class DataUsageBytes
{

    public DataUsageBytes(DataUsageTable table1)
    {
        table = table1;
        usageId = Long.valueOf(0L);
        name = "";
        txBytes = Long.valueOf(0L);
        rxBytes = Long.valueOf(0L);
    }

    final DataUsageTable table;
    public Long usageId;
    public String name;
    public Long txBytes;
    public Long rxBytes;
}
