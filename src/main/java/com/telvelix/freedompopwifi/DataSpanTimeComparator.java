/*
 * Orders DataSpan objects by ascending time for the sort in getSpans, comparing the long values
 * directly rather than subtracting; times 5 and 3 give 1, equal times give 0.
 */
package com.telvelix.freedompopwifi;

import java.util.Comparator;

class DataSpanTimeComparator
implements Comparator
{
    DataSpanTimeComparator(DataSpanTable owner)
    {
        this.owner = owner;
    }

    @Override
    public int compare(Object obj, Object obj1)
    {
        return compareTime((DataSpan)obj, (DataSpan)obj1);
    }

    public int compareTime(DataSpan dataspan, DataSpan dataspan1)
    {
        return dataspan.time.longValue() > dataspan1.time.longValue() ? 1 : dataspan.time.longValue() >= dataspan1.time.longValue() ? 0 : -1;
    }

    final DataSpanTable owner;
}
