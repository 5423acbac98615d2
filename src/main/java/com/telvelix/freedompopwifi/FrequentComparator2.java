/*
 * Orders FrequentEntry objects for FrequentsTable.getFrequents: most observed first, with ties
 * broken by stronger signal.
 */
package com.telvelix.freedompopwifi;

import java.util.Comparator;

class FrequentComparator2 implements Comparator
{
	final FrequentsTable table;
	
	FrequentComparator2(FrequentsTable table)
	{
		this.table = table;
	}
	
	@Override
	public int compare(Object o1, Object o2)
	{
		return compareFrequents((FrequentEntry)o1, (FrequentEntry)o2);
	}
	
	/**
	 * Returns -1 when frequent1 sorts first; e.g. counts 12 vs 5 gives -1, and equal counts of 7
	 * with rssi -50 vs -70 also gives -1.
	 */
	public int compareFrequents(FrequentEntry frequent1, FrequentEntry frequent2)
	{
		// sort by number of observations
		if (frequent1.counts.count > frequent2.counts.count)
			return -1;
		
		if (frequent1.counts.count < frequent2.counts.count)
			return 1;
		
		// higher signal strength first
		if (frequent1.rssi > frequent2.rssi)
			return -1;
		
		if (frequent1.rssi < frequent2.rssi)
			return 1;
		
		return 0;
	}
}
