/*
 * Holds one dataspans row with its DataSpanBytes list; a rowId of 0 makes saveSpans insert the
 * span rather than update it.
 */
package com.telvelix.freedompopwifi;

import java.util.ArrayList;

public class DataSpan
{

    public DataSpan(DataSpanTable table1)
    {
        table = table1;
        rowId = Long.valueOf(0L);
        time = Long.valueOf(0L);
        span = Integer.valueOf(0);
        state = Integer.valueOf(0);
        bytes = new ArrayList();
    }

    final DataSpanTable table;
    public Long rowId;
    public Long time;
    public Integer span;
    public Integer state;
    public ArrayList bytes;
}
