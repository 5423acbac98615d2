/*
 * Records often-seen networks, one row per bssid, in a SQLite table named frequents, and serves
 * them sorted by FrequentComparator2. Each row's counts column is JSON text that parseCounts turns
 * into FrequentCounts with DayStats days and serializeCounts writes back. addFrequents merges a
 * batch in one transaction, updating rows whose bssid already exists and inserting the rest, while
 * getFrequents caches the full table until a write, clear or table recreation sets cache to null.
 * bssid and ssid are stored through encodeString, coordinates through encodeLong, and upgradeTable
 * does work for two specific older versions.
 */
package com.telvelix.freedompopwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrequentsTable extends BaseTable 
{
	/**
	 * Full list from the last successful read, sorted in place on every getFrequents call, or null
	 * to force a reload.
	 */
	private ArrayList cache;
	
	@Override
	public String getTableName()
	{
		return "frequents";
	}
	
	@Override
	public String getTitle()
	{
		return "Frequents";
	}
	
	@Override
	public Boolean isAnonymizedColumn(String tableName, String column)
	{
		// True for bssid, ssid, latitude and longitude.
		return column.equals("bssid") || column.equals("ssid") || column.equals("latitude") || column.equals("longitude");
	}
	
	public FrequentsTable(AppContext appContext, DatabaseHelper databaseHelper) 
	{
		super(appContext, databaseHelper);
		cache = null;
	}

	@Override
	public void createTable(SQLiteDatabase db) 
	{
		db.execSQL("DROP TABLE IF EXISTS frequents");
		db.execSQL("CREATE TABLE frequents(id INTEGER PRIMARY KEY, bssid TEXT, ssid TEXT, latitude INTEGER, longitude INTEGER, accuracy INTEGER, security TEXT, rssi INTEGER, channel INTEGER, counts TEXT, state INTEGER, time INTEGER)");
        Log.info("DB Created frequents");
		cache = null;
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion) 
	{
    	// Only versions 90 and 96 do any work; any other oldVersion leaves the table untouched.
    	if (oldVersion == 90)
    	{
    		try
    		{
    	        dbHelper.migrateColumns(db, "frequents", new String[] {"bssid", "ssid"}, new String[] {"latitude", "longitude"});
    		}
    		catch (Throwable ex)
    		{
        		Log.error(ex);
        		// If migration fails, the table is dropped and recreated empty, losing every
        		// stored frequent.
        		createTable(db);
    		} 
    	}
    	else
    	if (oldVersion == 96)
    	{
    		try
    		{
    	        // Only bssid and ssid are passed to upgradeEncryption; the coordinate columns are
    	        // not.
    	        dbHelper.upgradeEncryption(db, "frequents", new String[] {"bssid", "ssid"});
    		}
    		catch (Throwable ex)
    		{
        		Log.error(ex);
        		createTable(db);
    		} 
    	}
	}

	public FrequentEntry newEntry()
	{
		return new FrequentEntry(this);
	}
	
	public FrequentCounts newCounts()
	{
		return new FrequentCounts(this);
	}
	
	public DayStats newDayStats()
	{
		return new DayStats(this);
	}
	
	/**
	 * Builds a FrequentCounts from counts JSON; null text gives count 0 and no days, and a
	 * JSONException is logged and the days parsed before it are kept.
	 */
	public FrequentCounts parseCounts(String countsText)
	{
		FrequentCounts result = new FrequentCounts(this);
		
		synchronized(getLock())
		{
			try
			{
				if (countsText != null)
				{
					// getFrequents calls this while already holding the same lock, which Java's
					// reentrant monitors allow.
					JSONObject countsJson = new JSONObject(countsText);
					result.count = countsJson.optLong("cnt", 0L);
					result.days = new ArrayList();
					JSONArray dayArray = countsJson.optJSONArray("days");
					if (dayArray != null)
					{
						for (Integer i = 0; i < dayArray.length(); ++i)
						{
							JSONObject dayJson = dayArray.getJSONObject(i);
							DayStats dayStats = new DayStats(this);
							dayStats.utcDay = dayJson.optInt("dto", 0);
							dayStats.weekday = dayJson.optInt("dwe", 0);
							dayStats.count = dayJson.optLong("cnt", 0L);
							dayStats.bdaCount = dayJson.optLong("bda", 0L);
							dayStats.blueCount = dayJson.optLong("blu", 0L);
							dayStats.bdiCount = dayJson.optLong("bdi", 0L);
							dayStats.bniCount = dayJson.optLong("bni", 0L);
							// A nonempty buc string overrides the four separate keys in the order
							// bda, blu, bdi, bni; e.g. "3,1,0,2" gives bdaCount 3, blueCount 1,
							// bdiCount 0, bniCount 2.
							String bucketText = dayJson.optString("buc", "");
							if (bucketText.length() > 0)
							{
								String[] bucket = bucketText.split(",");
								dayStats.bdaCount = Long.parseLong(bucket[0]);
								dayStats.blueCount = Long.parseLong(bucket[1]);
								dayStats.bdiCount = Long.parseLong(bucket[2]);
								dayStats.bniCount = Long.parseLong(bucket[3]);
							}
							// Days with utcDay 0 or missing are dropped, so such a day
							// disappears after one round trip through serializeCounts.
							if (dayStats.utcDay > 0)
							{
								result.days.add(dayStats);
							}
						}
					}
				}
			}
			catch (JSONException ex)
			{
				Log.error(ex);
			}
		}

		return result;
	}
	
	/**
	 * Writes cnt and a days array where each day carries dto, dwe, cnt and the four bucket counts
	 * joined into buc; the separate bda, blu, bdi and bni keys are never written. A JSONException
	 * yields an empty string, which parseCounts later reads back as count 0 with no days.
	 */
	public String serializeCounts(FrequentCounts counts)
	{
		synchronized(getLock())
		{
			String result;
			try
			{
				JSONObject countsJson = new JSONObject();
				countsJson.put("cnt", counts.count);
				JSONArray dayArray = new JSONArray();
				Iterator dayIterator = counts.days.iterator();
				while (dayIterator.hasNext())
				{
					DayStats dayStats = (DayStats)dayIterator.next();
					JSONObject dayJson = new JSONObject();
					dayJson.put("dto", dayStats.utcDay);
					dayJson.put("dwe", dayStats.weekday);
					dayJson.put("cnt", dayStats.count);
					dayJson.put("buc", dayStats.bdaCount.toString() + "," + dayStats.blueCount.toString() + "," +  dayStats.bdiCount.toString() + "," + dayStats.bniCount.toString());
					dayArray.put(dayJson);
				}
				countsJson.put("days", dayArray);
				result = countsJson.toString();
			}
			catch (JSONException ex)
			{
				result = "";
			}
			
			return result;
		}
	}
	
	/**
	 * Returns a shallow copy of the cached list after sorting it with FrequentComparator2, most
	 * observed first.
	 */
	public ArrayList getFrequents()
	{
		synchronized(getLock())
		{
			if (null != cache)
				return (ArrayList)cache.clone();
			
			try 
			{
				ArrayList<FrequentEntry> list = new ArrayList<FrequentEntry>();
				
				beginRead("getFrequents");
				
				setCursor(getReadableDb().rawQuery("SELECT id,bssid,ssid,latitude,longitude,accuracy,security,rssi,channel,counts,state,time FROM frequents", null));
	            if (getCursor() != null) 
	            {
	                if (getCursor().moveToFirst()) 
	                {
	                    do 
	                    {
	                    	FrequentEntry entry = new FrequentEntry(this);
	                    	entry.id = getCursor().getLong(0);
	                    	entry.bssid = getCursor().getString(1);
	                    	entry.ssid = getCursor().getString(2);
	                    	// Stored coordinates pass through decodeLong and are then scaled from
	                    	// millionths, e.g. a decoded 40712800 becomes 40.7128.
	                    	entry.latitude = decodeLong(getCursor().getLong(3)) / 1000000.;
	                    	entry.longitude = decodeLong(getCursor().getLong(4)) / 1000000.;
	                    	entry.accuracy = getCursor().getLong(5);
	                    	entry.security = getCursor().getString(6);
	                    	entry.rssi = getCursor().getInt(7);
	                    	entry.channel = getCursor().getInt(8);
	                    	entry.counts = parseCounts(getCursor().getString(9));
	                    	entry.state = getCursor().getInt(10);
	                    	entry.time = getCursor().getLong(11);

	                    	list.add(entry);
	                    } 
	                    while (getCursor().moveToNext());                       
	                }
	                
	                closeCursor();
	            }
				// Cached only once every row was read, so a failed read is tried again.
				cache = list;
	        } 
			catch (IllegalStateException ex)
			{
				// fail silently
			} 
			catch (Throwable e) 
	        {
	        	logError(e);
	        } 
			finally 
	        {
				endRead();
	        }
			
			if (null == cache)
			{
				return new ArrayList();
			}
		
			// Sorting the cached list itself means a later cache hit at the top returns it already
			// ordered.
			Collections.sort(cache, new FrequentComparator2(this));
			
			return (ArrayList)cache.clone();
		}
	}

	/**
	 * Merges a batch in one transaction: a first pass updates rows whose bssid already exists and
	 * marks those entries, and a second pass inserts the rest. The caller's entries are changed,
	 * since matched ones end with state -1.
	 */
	public void addFrequents(ArrayList entries)
	{
		synchronized(getLock())
		{
			try
			{
				beginWrite("addFrequents");
				
				getWritableDb().beginTransaction();
				for (FrequentEntry entry : (ArrayList<FrequentEntry>)entries)
				{
					// Lookup is by the encoded bssid with COLLATE NOCASE; if several rows match,
					// only the first one is updated.
					setCursor(getWritableDb().query("frequents", new String[] {"id", "counts", "state", "latitude", "longitude", "accuracy", "rssi" }, "bssid=? COLLATE NOCASE", new String[] { encodeString(entry.bssid) }, null, null, null, null));    	
		            if (getCursor() != null) 
		            {
		                if (getCursor().moveToFirst()) 
		                {
		                    ContentValues values = new ContentValues();
		                	// The state written is the caller's value; the -1 mark is set only on
		                	// the in-memory entry after the update.
		                	values.put("state", entry.state);
		                	values.put("counts", serializeCounts(entry.counts));
		                	// The stored position is replaced when it decodes to 0,0, when stored
		                	// accuracy is 0, or when the new accuracy is positive and smaller;
		                	// e.g. stored accuracy 50 with new 20 is replaced, while new 0 or 80
		                	// keeps the old position.
		                	if ((decodeLong(getCursor().getLong(3)) == 0L && decodeLong(getCursor().getLong(4)) == 0L) || getCursor().getLong(5) == 0L || (entry.accuracy > 0 && getCursor().getLong(5) > entry.accuracy))
		                	{
		                		values.put("latitude", encodeLong(Math.round(entry.latitude * 1000000)));
		                		values.put("longitude", encodeLong(Math.round(entry.longitude * 1000000)));
		                		values.put("accuracy", entry.accuracy);		                	
		                	}
		                	// The stored rssi is updated only when the new value is negative. The
		                	// stronger reading is kept, e.g. stored -70 and new -55 give -55; a stored
		                	// 0 (no reading) gives way to the new value.
		                	if (entry.rssi < 0)
		                	{
		                		values.put("rssi", getCursor().getLong(6) < 0 ? Math.max(getCursor().getLong(6), entry.rssi) : entry.rssi);
		                	}
		                	// Updated rows keep their bssid, ssid, security and channel; only
		                	// state, counts, time and possibly position, accuracy and rssi change.
		                	values.put("time", Clock.now() / 1000);
		                	getWritableDb().update("frequents", values, "id=?", new String[] { DataFormat.longToString(getCursor().getLong(0)) });
			            	entry.state = -1; // mark as updated
		                }
		                
		                closeCursor();
		            }

				}
					
				// Second pass: every entry not marked -1 gets a new row, using the same encodings
				// as the update pass.
				for (FrequentEntry entry: (ArrayList<FrequentEntry>)entries)
				{
					if (entry.state != -1) // if not updated
					{
				    	ContentValues values = new ContentValues();
				    	values.put("bssid", encodeString(entry.bssid));
						values.put("ssid", encodeString(entry.ssid));
						values.put("latitude", encodeLong(Math.round(entry.latitude * 1000000)));
						values.put("longitude", encodeLong(Math.round(entry.longitude * 1000000)));
						values.put("accuracy", entry.accuracy);
						values.put("security", entry.security);
						values.put("rssi", entry.rssi);
						values.put("channel", entry.channel);
						values.put("state", entry.state);
	                	values.put("counts", serializeCounts(entry.counts));
						values.put("time", Clock.now() / 1000);
						
						getWritableDb().insert("frequents", null, values);
					}
				}
				
				// Without this call, endTransaction below rolls back both passes, so an exception
				// in either pass discards the whole batch.
				getWritableDb().setTransactionSuccessful();
			} 
			catch (Throwable e) 
			{
				logError(e);
			} 
			finally 
			{
				try 
				{
					if (getWritableDb() != null) 
					{
						if (getWritableDb().inTransaction()) 
						{
							getWritableDb().endTransaction();
						}
					}
				} 
				catch (Throwable e) 
		        {
					// ignore errors ending transaction
		        } 
				// cache is cleared in finally, so even a failed batch forces the next read to
				// reload.
				cache = null;
				endWrite();
			}
		}

        // getFrequents runs outside the lock here and reloads the table to report the new count.
        Log.info("DB Added frequents, count " + DataFormat.integerToString(getFrequents().size()));
	}

	public void clearFrequents()
	{
		synchronized(getLock())
		{
			try 
			{
				beginWrite("removeFrequents");

				createTable(getWritableDb());

				cache = null;
			}
			catch (Throwable e) 
			{
				logError(e);
			} 
			finally 
			{
				endWrite();
			}
		}
	}

	public void removeFrequent(String bssid)
	{
		int result = 0;
		synchronized(getLock())
		{
			try 
			{
				beginWrite("removeFrequent");
				
				// Matches the encoded bssid case-insensitively, so every row with that bssid is
				// removed.
				result = getWritableDb().delete("frequents", "bssid=? COLLATE NOCASE", new String[] { encodeString(bssid) });
				cache = null;
			} 
			catch (Throwable e) 
			{
				logError(e);
			} 
			finally 
			{
				endWrite();
			}
		}

		// The bssid is logged through Log.mask only when shorter than 64 characters; otherwise the
		// message omits it.
		if (result > 0 && bssid.length() < 64)
		{
	        Log.info("DB Removed frequent, " + Log.mask(bssid));
		}
		else
		if (result > 0)
		{
	        Log.info("DB Removed frequent");
		}

	}

	/**
	 * Builds a text listing: terse gives quoted ssid, bssid and count for each entry on one line,
	 * otherwise each entry starts a new indented FREQUENT line with every field and its serialized
	 * counts. A null list gives "null" and an empty list gives an empty string.
	 */
	public String describeFrequents(ArrayList frequents, Boolean terse)
	{
		String result = "";
		if (frequents != null)
		{
			for (Iterator it = frequents.iterator(); it.hasNext();)
			{
				// An exception for one entry, e.g. an element that is not a FrequentEntry, skips
				// that entry silently and keeps the text built so far.
				try
				{
					FrequentEntry frequent = (FrequentEntry)it.next();
					if (terse)
					{
						result += "\"" + decodeString(frequent.ssid) + "\" " + decodeString(frequent.bssid) + " " + frequent.counts.count.toString() + " ";
					}
					else
					{
						result += "\r\n    FREQUENT: \"" + decodeString(frequent.ssid) + "\" " + decodeString(frequent.bssid) + " " + frequent.latitude.toString() + ";" + frequent.longitude.toString() + ";" + frequent.accuracy.toString() + ";" + frequent.security + ";" + frequent.rssi.toString() + ";" + frequent.channel.toString() + ";" + frequent.state.toString() + ";" + serializeCounts(frequent.counts);
					}
				}
				catch (Throwable e)
				{
				}
			}
		}
		else
		{
			result = "null";
		}
		
		return result;
	}
}
