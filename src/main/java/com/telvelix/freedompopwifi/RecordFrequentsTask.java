/*
 * Each pass reads the scan results at or above owner.minSignal and prunes stored frequents that
 * are out of range, stale or rarely seen. It then raises the total and per-day counts of every
 * scanned network and saves all changes in one addFrequents call. FrequentNetworks.scheduleRecord
 * sets owner.checking before it starts the task. Stored BSSIDs are compared in encrypted form, so
 * scans are encrypted before matching and entries are decrypted before they are saved.
 */
package com.telvelix.freedompopwifi;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Background pass that records nearby scanned networks into the frequents table. It holds
 * FrequentNetworks.LOCK for the whole pass and clears owner.checking when done.
 */
class RecordFrequentsTask extends AsyncTask<Void, Void, Void> {
	final FrequentNetworks owner;

	RecordFrequentsTask(FrequentNetworks owner) {
		this.owner = owner;
	}

	@Override
	protected Void doInBackground(Void... params) {
		TaskTracker.start(this, "RecordFrequents");
		synchronized (FrequentNetworks.LOCK) {
			
			try {
				Long utc = Clock.now();
				// Whole UTC days since the epoch, by integer division: Clock.now() of
				// 1,728,000,000,000 gives 20000. The weekday and hour below use the default time
				// zone instead.
				Integer utcDay = (int)(utc/ (24L * 60L * 60L * 1000L));
				Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
				calendar.setTime(new Date(utc));
				Integer day = calendar.get(Calendar.DAY_OF_WEEK);
				Integer hour = calendar.get(Calendar.HOUR_OF_DAY);
				
				Log.debug("Record frequents (time " + DataFormat.formatTime(utc) + ", weekday " + day.toString() + ", hour " + hour.toString() + ")");
						
				// Get nearby scanned networks
				ArrayList scanEntries = this.owner.app.getWifiHelper().getScanEntries(false, this.owner.minSignal);
				
				// Get frequent networks
				ArrayList frequents = (ArrayList)this.owner.app.getFrequentsTable().getFrequents().clone();
				ArrayList updateList = new ArrayList();
				
				// Match scanned networks to known frequents
				ArrayList scanBssids = new ArrayList();
				
				for (KnownBssid scan : (ArrayList<KnownBssid>)scanEntries) {
					scanBssids.add(this.owner.app.getDatabaseHelper().encrypt(scan.bssid));
				}

				// Check for too many saved frequents
				if (frequents.size() > this.owner.maxNetworks) {
					Log.debug("Remove frequents by count: " + Integer.toString(frequents.size()));
				    // Removing from the cloned copy leaves the list that getFrequents returned
				    // unchanged. Entries are deleted from the end of the list until at most
				    // maxNetworks (5000) remain.
				    while (frequents.size() > this.owner.maxNetworks) {
				    	FrequentEntry lastFrequent = (FrequentEntry)frequents.get(frequents.size() - 1);
				    	
				    	this.owner.app.getFrequentsTable().removeFrequent(this.owner.app.getDatabaseHelper().decrypt(lastFrequent.bssid));
				    	frequents.remove(frequents.size() - 1);
				    }
				    Log.debug("Continue recording frequests");
				}

				for (FrequentEntry frequent : (ArrayList<FrequentEntry>)frequents) {
					String decodedBssid = this.owner.app.getDatabaseHelper().decrypt(frequent.bssid);

					// A stored BSSID that decrypts to nothing or to more than 30 characters counts
					// as corruption. The whole table is cleared and pruning stops, but the scanned
					// networks are still recorded below.
					if ((decodedBssid.length() == 0 || decodedBssid.length() > 30) && frequent.bssid.length() > 0) {
						Log.debug("Frequents table corrupted");
						this.owner.app.getFrequentsTable().clearFrequents();
						break;
					}

					Boolean trimmed = false;
					if (frequent.counts.days.size() > 0) {
						DayStats lastDay = (DayStats)frequent.counts.days.get(frequent.counts.days.size() - 1);
						
						// utcDay holds a UTC day number; entries whose last day is in the
						// future or more than 30 days old are deleted.
						if (lastDay.utcDay > utcDay || lastDay.utcDay < utcDay - this.owner.maxDaysHistory) {
							this.owner.app.getFrequentsTable().removeFrequent(decodedBssid);
							trimmed = true;
						}
					}
					
					// Stale entries in state 0 or 2 go through the checks below even though their
					// row was just removed, so an in-range one is written back by the counting
					// loop.
					if (trimmed && frequent.state != 0 && frequent.state != 2)
						continue;

					Boolean lurking = false;
					for (String scanBssid : (ArrayList<String>)scanBssids) {
						if (frequent.bssid.equalsIgnoreCase(scanBssid)) {
							lurking = true;
							break;
						}
					}
					if (lurking)
						continue;

					// minRecentCount is 1,800,000 / 540,000 + 1 = 4, so an out-of-range entry seen
					// fewer than four times in total is deleted.
					if (frequent.counts.count < this.owner.minRecentCount) {
						this.owner.app.getFrequentsTable().removeFrequent(decodedBssid);
						continue;
					}
											
					if (frequent.counts.days.size() > 0) {
						DayStats counts = (DayStats)frequent.counts.days.get(frequent.counts.days.size() - 1);
						// If the latest day has fewer than four sightings, that day is dropped and
						// the entry is saved again with its remaining days.
						if (counts.count < this.owner.minRecentCount) {
							// Trim recent data
							frequent.counts.days.remove(frequent.counts.days.size() - 1);
							// The table takes plain values; it encrypts them itself.
							frequent.bssid = decodedBssid;
							frequent.ssid = this.owner.app.getDatabaseHelper().decrypt(frequent.ssid);
							updateList.add(frequent);
						}
					}
				}

				// Increment counts for all nearby scanned networks
				for (KnownBssid scan : (ArrayList<KnownBssid>)scanEntries) {
					FrequentEntry frequent = this.owner.app.getFrequentsTable().newEntry();
					frequent.bssid = scan.bssid;
					frequent.ssid = scan.ssid;
					frequent.state = 0;
					frequent.counts.count = 0L;
					frequent.security = scan.security;
					frequent.rssi = scan.level;
					frequent.channel = scan.channel;
					
					frequent.latitude = this.owner.app.getLocation().getLatitude();
					frequent.longitude = this.owner.app.getLocation().getLongitude();
					frequent.accuracy = this.owner.app.getLocation().getAccuracy();
					
					// Copy known frequent data
					for (FrequentEntry known : (ArrayList<FrequentEntry>)frequents) {
						// A match carries over the stored state and the same counts object, so the
						// increments below change the known entry's counts. An unknown network
						// starts in state 0 with a count of 0 that becomes 1.
						if (known.bssid.equalsIgnoreCase(this.owner.app.getDatabaseHelper().encrypt(scan.bssid))) {
							frequent.state = known.state;
							frequent.counts = known.counts;
							break;
						}
					}
					
					// Update connection counts
					frequent.counts.count++;
					Boolean updated = false;
					if (frequent.counts.days.size() > 0) {
						DayStats counts = (DayStats)frequent.counts.days.get(frequent.counts.days.size() - 1);
						
						if (counts.utcDay.equals(utcDay)) {
							counts.count++;
							
							// Each sighting goes into one hour bucket, tested in order: hour 12
							// goes to blueCount, hour 9 or 15 to bdaCount, hour 19 to bdiCount,
							// and hours such as 22 or 7 to bniCount.
							if (hour >= 11 && hour < 13)
								counts.blueCount++;
							else if (hour >= 8 && hour < 18)
								counts.bdaCount++;
							else if (hour >= 18 && hour < 21)
								counts.bdiCount++;
							else
								counts.bniCount++;
	
							updated = true;
						}
					}

					if (!updated) {
						DayStats counts = this.owner.app.getFrequentsTable().newDayStats();
						counts.utcDay = utcDay;
						counts.weekday = day;
						counts.count = 1L;

						if (hour >= 11 && hour < 13)
							counts.blueCount = 1L;
						else if (hour >= 8 && hour < 18)
							counts.bdaCount = 1L;
						else if (hour >= 18 && hour < 21)
							counts.bdiCount = 1L;
						else
							counts.bniCount = 1L;
						
						frequent.counts.days.add(counts);
					}
					
					// Drop days outside the history window
					while (frequent.counts.days.size() > 0) {
						// Days are removed from the front only, stopping at the first day kept.
						// With utcDay 20000 and maxDaysHistory 30, leading days before 19970 are
						// dropped.
						DayStats counts = (DayStats)frequent.counts.days.get(0);
						
						if (counts.utcDay > utcDay || counts.utcDay < utcDay - this.owner.maxDaysHistory) {
							frequent.counts.days.remove(0);
						} else {
							break;
						}
					}
					
					
					// Add frequent to the list
					updateList.add(frequent);
				}
				
				// Update frequents table
				if (updateList.size() > 0) {
					this.owner.app.getFrequentsTable().addFrequents(updateList);
				}
				
			} catch (Throwable ex) {
				Log.error(ex);
			}
		}
		
		// Throwable is caught above, so this reset always runs. While checking stays true,
		// scheduleRecord will not start another pass.
		this.owner.checking = false;
	    TaskTracker.finish(this);
	    
		return null;
	}
}
