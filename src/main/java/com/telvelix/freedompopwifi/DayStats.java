package com.telvelix.freedompopwifi;

/**
 * startHour must be above 0 for a day to survive parseCounts. The four bucket counters are
 * serialized in the order bda, blue, bdi, bni.
 */
public class DayStats 
{
	final FrequentsTable table;

	public Integer startHour;
	public Integer endHour;
	public Long count;
	public Long blueCount;
	public Long bdaCount;
	public Long bdiCount;
	public Long bniCount;

	public DayStats(FrequentsTable table)
	{
		this.table = table;
		
		startHour = 0;
		endHour = 0;
		count = 0L;
		blueCount = 0L;
		bdaCount = 0L;
		bdiCount = 0L;
		bniCount = 0L;
	}
}
