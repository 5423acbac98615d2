package com.telvelix.freedompopwifi;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Encapsulate periodic discovery of frequent networks.
 */
public class FrequentNetworks {
	/**
	 *  Database access lock object.
	 */
	static final Object LOCK = new Object();
	
	/**
	 * Cached application context.
	 */
	AppContext app = null;

	/**
	 * True to watch for frequent networks.
	 */
	private Boolean allowFrequents = false;

	/**
	 * Periods for recording and checking for frequent networks.
	 */
	private Long lastRecordTime = 0L;
	/**
	 * Thresholds below are derived from this value at field initialisation, so it must stay
	 * declared above them.
	 */
	private Long recordIntervalMs =  9L * 60L * 1000L;

	/**
	 * Minimum signal for recording.
	 */
	Integer minSignal = -65;
	
	/**
	 * Flag indicating that a frequents recording is in progress.
	 */
	Boolean checking = false;
	
	/**
	 * Check timing controls.
	 */
	private Long lastCheckTime = 0L;
	private Long checkIntervalMs = 10L * 60L * 1000L;
	
	/**
	 * Extra time to wait before the next check when it is delayed.
	 */
	private Long delayMs = 8L * 60L * 60L * 1000L;

	/**
	 * Minimum observation counts for frequent classification.
	 */
	private Long minVisitsNormal = 24L * 60L * 60L * 1000L / recordIntervalMs + 1L;
	/**
	 * With a 9-minute interval: normal 86400000/540000+1 = 161 records, strict 79200000/540000+1 =
	 * 147.
	 */
	private Long minVisitsStrict = 22L * 60L * 60L * 1000L / recordIntervalMs + 1L;

	/**
	 * Maximum number of saved frequents.
	 */
	Long maxNetworks = 5000L;

	/**
	 * Maximum days history.
	 */
	Integer maxDaysHistory = 30;

	/**
	 * Maximum distance between frequents in the same area.
	 */
	private Long maxDistanceMeters = 100L;
	
	/**
	 * Recent networks cleanup threshold.
	 */
	Long minRecentCount = 30L * 60L * 1000L / recordIntervalMs + 1L;
	
	/**
	 * Peak usage requirements for frequent classification.
	 */
	private Long minDayHits = 3L;
	/**
	 * 14400000/540000+1 = 27 records per day for both levels.
	 */
	private Long minHitsNormal = 4L * 60L * 60L * 1000L / recordIntervalMs + 1L;
	private Long minHitsStrict = 4L * 60L * 60L * 1000L / recordIntervalMs + 1L;
	private Long minWindowHits = 5L;
	/**
	 * Holds a record count (1800000/540000+1 = 4), not milliseconds; isFrequent compares it to a
	 * day's count.
	 */
	private Long minWindowNormal = 30L * 60L * 1000L / recordIntervalMs + 1L;
	private Long minWindowStrict = 30L * 60L * 1000L / recordIntervalMs + 1L;
	private Integer minSignalStrict = -65;

	/**
	 * Working list of frequents.
	 */
	private ArrayList frequentList = new ArrayList();
	
	/**
	 * Construct a new instance
	 * @param context Application context.
	 */
	public FrequentNetworks(AppContext context) {
		try {
			this.app = context;
			this.initTimers();
		} catch (Exception ex) {
			Log.error(ex);
		}
	}

	/**
	 * Load settings for this object.
	 */
	public void loadSettings() {
		this.allowFrequents = this.app.getSettings().getBoolean("AllowFrequents", this.allowFrequents);
	} 

	/**
	 * Initialize timers for this object.
	 */
	public void initTimers() {
		// Backdated so the first record and check become due about 20 seconds after construction.
		this.lastRecordTime = Clock.now() - recordIntervalMs + (1000L * 20L);
		this.lastCheckTime = Clock.now() - checkIntervalMs + (1000L * 20L);

	}

	/**
	 * Get the allow frequents setting.
	 * @return Flag for trusting frequent connections.
	 */
	public Boolean getAllowFrequents() {
		return this.allowFrequents;
	}

	/**
	 * Set the allow frequents setting.
	 * @param allowFrequents Flag for trusting frequent connections.
	 */
	public void setAllowFrequents(Boolean allowFrequents) {
		this.allowFrequents = allowFrequents;
		this.app.getSettings().putBoolean("AllowFrequents", this.allowFrequents);
		this.app.getSettings().save();
	}

	/**
	 * Mark all saved frequents as frequent, record and check right away.
	 */
	public void refreshFrequents() {
		synchronized (LOCK) {
			this.markFrequent(this.app.getFrequentsTable().getFrequents());
			// Both scheduleRecord calls return early while a recording is flagged as running, so
			// the second one only starts a task if the first did not.
			this.scheduleRecord();
			
			// Force re-check of frequents right away, then restore the thresholds
			Long visitsNormal = this.minVisitsNormal, visitsStrict = this.minVisitsStrict;
			this.minVisitsNormal = 1L;
			this.minVisitsStrict = 1L;
			this.scheduleRecord();
			checkFrequents();
			this.minVisitsNormal = visitsNormal;
			this.minVisitsStrict = visitsStrict;
		}
	}
	
	/**
	 * Start recording nearby networks in the background.
	 */
	public void scheduleRecord() {
		// Skipped when memory is low or a recording is pending; the flag is set here and cleared
		// by the task when it finishes.
		if (MemoryCheck.isLow(262144L) || this.checking) // 256KB
			return;
		
		checking = true;
		
		try {
			final RecordFrequentsTask task = new RecordFrequentsTask(this);
			task.execute();
		} catch (Exception ex) {
			Log.error(ex);
		}
	}
	
	/**
	 * Check for frequents in range.
	 */
	public void checkFrequents() {
		try {
			// Wait up to a second for a running recording to finish
			Long waitUntil = Clock.now();
			// Gives a running recording about one second to finish; an interrupt ends the wait
			// silently.
			while (checking && waitUntil >= Clock.now() - 1000L) {
				Thread.sleep(50);
			}
		} catch (Exception ex) {}
		
		synchronized (LOCK) {
			Log.debug("Check frequents");
			if (!this.app.getWifiHelper().isNetworkConnected()) {
				
				// Look for in-range frequents ready to be activated
				ArrayList frequents = findFrequents(false);
				// Not connected: in-range frequents that pass the thresholds are offered to the
				// user.
				if (frequents.size() > 0) {
					Log.debug("Frequents available: " + app.getFrequentsTable().describeFrequents(frequents, true));
					
					// Update frequent list, refresh SSIDs
					this.frequentList = new ArrayList();
					for (FrequentEntry frequent : (ArrayList<FrequentEntry>)frequents) {
						// Table entries hold encoded SSIDs; the watch list keeps decoded ones.
						this.frequentList.add(this.app.getDatabaseHelper().decrypt(frequent.ssid));
					}
					
					// Broadcast frequents and notify user
					WifiEventDispatcher.dispatchFrequentsAvailable((String[])this.frequentList.toArray(new String[this.frequentList.size()]));
					notifyUser();
					
				} else {
					onCheckComplete(false);
				}
				
			} else {
				
				// Look for inactive frequents now in range
				ArrayList frequents = findFrequents(true);
				// Connected: in-range frequents are matched regardless of counts and then demoted
				// or re-typed.
				if (frequents.size() > 0) {
					Log.debug("Inactivate available frequents in range");
					markInactive(frequents);
					markIfNear(frequents, this.app.getWifiHelper().getSsid());
				}
				
				onCheckComplete(false);
			}
		}

	}
	
	/**
	 * Delay the next check for frequents.
	 */
	public void delayCheck() {
		// Delay check for frequents
		lastCheckTime = Clock.now() - checkIntervalMs + delayMs;
		Log.debug("Delay frequents ticks: " + DataFormat.formatTime(lastCheckTime, false));
		
	}

	/**
	 * Timer tick event handler.
	 */
	public void tick() {
		// Recording and checking run only while both this feature and Wi-Fi are enabled.
		if (this.app.getFeatures().isEnabled(97) && this.app.getWifiHelper().isWifiEnabled()) {
			// Recording runs at most once per recordIntervalMs and only while not connected.
			if (!this.app.getWifiHelper().isNetworkConnected() && this.lastRecordTime < Clock.now() - this.recordIntervalMs) { 
				lastRecordTime = Clock.now();
				
				scheduleRecord();
			}

			// Do not let a delayed check time stay in the future while connected
			if (this.app.getWifiHelper().isNetworkConnected() && this.lastCheckTime > Clock.now()) {
				// delayCheck sets lastCheckTime so the next check is due in now + delayMs (8 h);
				// while connected, a value in the future is pulled back to now, so the normal
				// interval applies again.
				this.lastCheckTime = Clock.now();
			}

			if (this.lastCheckTime < Clock.now() - this.checkIntervalMs) {
				this.lastCheckTime = Clock.now();

				checkFrequents();
			}
		}
	}
	
	/**
	 * Update the watch list.
	 * @return Frequent SSIDs found among the current networks.
	 */
	public ArrayList refreshWatchList() {
		// Keeps only the frequents still among the scanned networks, in scan order, with
		// each SSID listed once via the "[ssid]" markers.
		ArrayList currentFrequents = this.frequentList;
		this.frequentList = new ArrayList();

		String grouped = "";

		ArrayList scanEntries = this.app.getWifiHelper().getScanEntries();
		for (KnownBssid scan : (ArrayList<KnownBssid>)scanEntries) {
			if (grouped.indexOf("[" + scan.ssid + "]") < 0) {
				for (String frequentSsid : (ArrayList<String>)currentFrequents) {
					if (frequentSsid.equals(scan.ssid)) {
						grouped += "[" + scan.ssid + "]";
						this.frequentList.add(scan.ssid);
						break;
					}
				}
			}
		}
		
		return this.frequentList;
	}

	/**
	 * Check for frequent connection availability.
	 * @param entry Frequent network entry.
	 * @param strictChecks Boolean indicating whether to use the strict thresholds.
	 * @return Boolean indicating whether or not the network is
	 * a frequent connection.
	 */
	public Boolean isFrequent(FrequentEntry entry, Boolean strictChecks) {
		
		boolean result = false;
		Long minVisits = (strictChecks ? minVisitsStrict : minVisitsNormal);
		Long minHits = (strictChecks ? minHitsStrict : minHitsNormal);
		Long minWindow = (strictChecks ? minWindowStrict : minWindowNormal);
		
		// Compare periods
		if (entry.counts.count >= minVisits)
			result = true;
		else if (entry.counts.days.size() > 0) {
			Integer dayHits = 0;
			Integer windowHits = 0;

			for (DayStats day : (ArrayList<DayStats>)entry.counts.days) {
				if (day.count >= minHits)
					dayHits++;
				if (day.count >= minWindow)
					windowHits++;
			}

			// Normal level: at least 3 days with 27 or more records, or at least 5 days with 4 or
			// more records.
			if (dayHits >= minDayHits || windowHits >= minWindowHits)
				result = true;
		}
		
		return result;
	}

	/**
	 * Find all frequent networks in range.
	 * @param includeInactive Include frequents regardless of their counts, and those in the vicinity.
	 * @return List of frequent entries in range
	 */
	public ArrayList findFrequents(Boolean includeInactive) {
		ArrayList matches = new ArrayList();
		
		synchronized (LOCK) {
			// Get nearby scanned networks
			ArrayList scanEntries = this.app.getWifiHelper().getScanEntries(!includeInactive, includeInactive ? -200 : this.minSignalStrict);
			ArrayList scanBssids = new ArrayList();
			
			for (KnownBssid scan : (ArrayList<KnownBssid>)scanEntries) {
				scanBssids.add(this.app.getDatabaseHelper().encrypt(scan.bssid));
			}
			
			// Get frequent networks 
			ArrayList frequents = this.app.getFrequentsTable().getFrequents();
			for (FrequentEntry frequent : (ArrayList<FrequentEntry>)frequents) {
				// Only states 0 and 2 qualify. The first match is judged with normal thresholds
				// and every later one with strict thresholds.
				if ((frequent.state == 0 || frequent.state == 2) 
						&& (includeInactive || isFrequent(frequent, matches.size() > 0))) {
					for (String scanBssid : (ArrayList<String>)scanBssids) {
						if (frequent.bssid.equalsIgnoreCase(scanBssid)) {
							matches.add(frequent);
							break;
						}
					}
				}
			}

			// Append any frequents in the vicinity
			if (includeInactive && matches.size() > 0) {
				// Iterates over a snapshot because matches grows inside the loop.
				ArrayList currentMatches = (ArrayList)matches.clone();
				
				for (FrequentEntry frequent : (ArrayList<FrequentEntry>)currentMatches) {
					// Coordinates of 0,0 are treated as having no location.
					if (frequent.latitude == 0.0 && frequent.longitude == 0.0)
						continue;
					
					for (FrequentEntry frequentInRange : (ArrayList<FrequentEntry>)frequents) {
						if ((frequentInRange.state == 0 || frequentInRange.state == 2)
								&& !(frequentInRange.latitude == 0.0 && frequentInRange.longitude == 0.0) 
								&& !matches.contains(frequentInRange)) {
										
							Long distance = 0L;
							// Identical coordinates count as 0 m without calling the location
							// service.
							if (!frequent.latitude.equals(frequentInRange.latitude) || !frequent.longitude.equals(frequentInRange.longitude)) {
								distance = Math.round(GeoDistance.distance(frequent.latitude, frequent.longitude, frequentInRange.latitude, frequentInRange.longitude));
							}
							
							if (distance <= this.maxDistanceMeters) {
								Log.debug("Frequent in the area: " + this.app.getDatabaseHelper().decrypt(frequentInRange.ssid) + ", " 
										+ distance.toString() + "m from " + this.app.getDatabaseHelper().decrypt(frequent.ssid));
								matches.add(frequentInRange);
							}
						}
					}
					
					// Only the first match that has a location seeds the vicinity search.
					break;
				}
			}
		}
		
		// Sorted outside the lock: higher count first, then stronger signal.
		Collections.sort(matches, new FrequentComparator(this));
		
		return matches;
	}
	
	/**
	 * Mark the specified networks as frequent.
	 * @param entries List of network entries to be updated.
	 */
	public void markFrequent(ArrayList entries) {
		updateType(entries, 0, -1, "");
	}

	/**
	 * Mark the specified frequent networks as inactive frequents.
	 * @param entries List of network entries to be matched.
	 */
	public void markInactive(ArrayList entries) {
		updateType(entries, 1, 0, "");
	}
	
	/**
	 * Mark the specified type 2 networks with the given SSID as type 3, and the other type 2 networks as inactive.
	 * @param entries List of network entries to be matched.
	 * @param ssid SSID to be matched.
	 */
	public void markIfNear(ArrayList entries, String ssid) {
		// Order matters: running the second update first would turn every type 2 entry into 1
		// before the SSID match could set 3.
		updateType(entries, 3, 2, ssid);
		updateType(entries, 1, 2, "");
	}

	/**
	 * Update the frequent types of the specified networks.
	 * @param entries List of network entries to be matched.
	 * @param newType Type value to be saved if matched.
	 * @param currentType Current type value to be matched, or -1 for any.
	 * @param nearSsid SSID the entry must have, or empty for any.
	 */
	private void updateType(ArrayList entries, Integer newType, Integer currentType, String nearSsid) {
		if (entries.size() > 0) {
			if (nearSsid.length() != 0)
				nearSsid = this.app.getDatabaseHelper().encrypt(nearSsid);
			
			ArrayList updateList = new ArrayList();
			for (FrequentEntry entry : (ArrayList<FrequentEntry>)entries) {
				
				// A currentType of -1 matches any state, and an empty nearSsid matches any SSID;
				// nearSsid is encoded above so it compares with the stored value.
				if ((currentType != -1 && !entry.state.equals(currentType))
						|| (nearSsid.length() != 0 && !entry.ssid.equalsIgnoreCase(nearSsid)))
					continue;

				// Stored values are encoded; they are decoded in place before the update, so the
				// caller's entries are changed too.
				entry.bssid = this.app.getDatabaseHelper().decrypt(entry.bssid);
				entry.ssid = this.app.getDatabaseHelper().decrypt(entry.ssid);
				entry.state = newType;
				updateList.add(entry);
			}
			
			if (updateList.size() > 0)
				this.app.getFrequentsTable().addFrequents(updateList);
		}
	}

	/**
	 * Reset the counts of the specified networks and save them.
	 * @param entries List of network entries to save.
	 */
	public void saveFrequents(ArrayList entries) {
		if (entries.size() > 0) {
			ArrayList updateList = new ArrayList();
			for (FrequentEntry entry : (ArrayList<FrequentEntry>)entries) {
				entry.bssid = this.app.getDatabaseHelper().decrypt(entry.bssid);
				entry.ssid = this.app.getDatabaseHelper().decrypt(entry.ssid);
				// Counts are replaced with fresh ones; the other fields are kept.
				entry.counts = this.app.getFrequentsTable().newCounts();
				updateList.add(entry);
			}
			
			if (updateList.size() > 0)
				this.app.getFrequentsTable().addFrequents(updateList);
		}
	}
	
	/**
	 * Send a notification to the user.
	 */
	private void notifyUser() {
		if (this.getAllowFrequents()) {
			// Uses the same notification id that onCheckComplete cancels.
			WifiEventDispatcher.dispatchShowNotification(18037, NotificationLevel.DEFAULT, "");
		}
	}

	/**
	 * Finish responding to frequents ready to activate, cancelling the notification.
	 */
	public void onCheckComplete(Boolean connected) {
		// Only a completed connection pushes the next check out by delayMs.
		if (connected) {
			// Delay check for frequents
			this.delayCheck();
		}
		
		WifiEventDispatcher.dispatchCancelNotification(18037, NotificationLevel.DEFAULT);
	}
}
