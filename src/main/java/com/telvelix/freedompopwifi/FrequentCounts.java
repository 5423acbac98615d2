/*
 * Total observation count for one network plus its per-day DayStats list, as parsed and serialized
 * by FrequentsTable.
 */
package com.telvelix.freedompopwifi;

import java.util.ArrayList;

public class FrequentCounts 
{
	final FrequentsTable table;

	public Long count;
	public ArrayList days;

	public FrequentCounts(FrequentsTable table)
	{
		this.table = table;
		count = 0L;
		days = new ArrayList();
	}
}
