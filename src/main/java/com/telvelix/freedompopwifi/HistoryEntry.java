package com.telvelix.freedompopwifi;

/**
 * An entry of the blacklist (AppContext.blacklistStore().lookup) as the map shows it: when it runs
 * out (ms; Long.MAX_VALUE never) and the state it was listed for (its type).
 */
public class HistoryEntry {
	public Long finishedAt = Long.MAX_VALUE;
	public Integer state = 0;
}
