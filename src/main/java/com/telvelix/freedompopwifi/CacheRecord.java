package com.telvelix.freedompopwifi;

/**
 * One name/value row of the cache table. It starts as id 0 with empty strings.
 */
public class CacheRecord
{

    public CacheRecord(CacheTable table1)
    {
        table = table1;
        recordId = Long.valueOf(0L);
        name = "";
        value = "";
        stamp = Long.valueOf(0L);
    }

    final CacheTable table;
    public Long recordId;
    public String name;
    public String value;
    public Long stamp;
}
