package com.telvelix.freedompopwifi;

import java.util.ArrayList;

/**
 * The speed records waiting for upload (AppContext.speedRecords()), kept in memory.
 */
public class SpeedRecords {
	private final ArrayList<SpeedRecord> records = new ArrayList<SpeedRecord>();

	public SpeedRecord newRecord() {
		return new SpeedRecord();
	}

	public synchronized void add(ArrayList<SpeedRecord> list) {
		records.addAll(list);
	}

	/** @return a copy of the stored records, oldest first */
	public synchronized ArrayList<SpeedRecord> records() {
		return new ArrayList<SpeedRecord>(records);
	}

	public synchronized void remove(ArrayList<SpeedRecord> list) {
		records.removeAll(list);
	}
}
