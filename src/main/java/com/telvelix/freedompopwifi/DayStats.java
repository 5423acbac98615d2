package com.telvelix.freedompopwifi;

/**
 * utcDay must be above 0 for a day to survive parseCounts. The four bucket counters are
 * serialized in the order bda, blue, bdi, bni.
 */
public class DayStats 
{
	final FrequentsTable table;

	public Integer utcDay;
	public Integer weekday;
	public Long count;
	public Long blueCount;
	public Long bdaCount;
	public Long bdiCount;
	public Long bniCount;

	public DayStats(FrequentsTable table)
	{
		this.table = table;
		
		utcDay = 0;
		weekday = 0;
		count = 0L;
		blueCount = 0L;
		bdaCount = 0L;
		bdiCount = 0L;
		bniCount = 0L;
	}
}
