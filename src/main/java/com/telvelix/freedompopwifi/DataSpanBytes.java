/*
 * Holds one dataspanbytes row; saveSpans ignores spanId and writes the owning span's rowId into
 * dataspanid instead.
 */
package com.telvelix.freedompopwifi;

public class DataSpanBytes
{

    public DataSpanBytes(DataSpanTable table1)
    {
        table = table1;
        spanId = Long.valueOf(0L);
        name = "";
        mbytes = Long.valueOf(0L);
        startBytes = Long.valueOf(0L);
        endBytes = Long.valueOf(0L);
    }

    final DataSpanTable table;
    public Long spanId;
    public String name;
    public Long mbytes;
    public Long startBytes;
    public Long endBytes;
}
