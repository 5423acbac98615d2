/*
 * Orders Hotspot objects by name with String.compareTo, which is case-sensitive and compares
 * UTF-16 code units, so "Zed" sorts before "abc"; a null name throws.
 */
package com.telvelix.freedompopwifi;

import com.telvelix.freedompopwifi.BxLibrary.Hotspot;

import java.util.Comparator;

class NameComparator
implements Comparator
{
    NameComparator(ListSortOrder owner)
    {
        this.owner = owner;
    }

    @Override
    public int compare(Object obj, Object obj1)
    {
        return compareNames((Hotspot)obj, (Hotspot)obj1);
    }

    public int compareNames(Hotspot hotspot, Hotspot hotspot1)
    {
        return hotspot.name.compareTo(hotspot1.name);
    }

    final ListSortOrder owner;
}
