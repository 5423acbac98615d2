/*
 * Stores feedback reports, each with network names, a position, contact fields, a category,
 * subject and message, in a SQLite table named feedbacks. Everything runs under getLock(), and
 * database work is bracketed by beginRead/endRead or beginWrite/endWrite. getFeedbacks loads the
 * table into cache only when cache is null and returns shallow copies, while every insert, delete,
 * clear or table recreation resets cache to null. Coordinates are kept as integers in millionths
 * of a degree, and the time column holds Clock.now() divided by 1000.
 */
package com.telvelix.freedompopwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class FeedbacksTable extends BaseTable 
{
	/**
	 * Last fully read list of FeedbackEntry rows, or null to force a reload.
	 */
	private ArrayList cache;
	
	@Override
	public String getTableName()
	{
		return "feedbacks";
	}
	
	@Override
	public String getTitle()
	{
		return "Feedbacks";
	}
	
	@Override
	public Boolean isAnonymizedColumn(String tableName, String column)
	{
		return false;
	}
	
	public FeedbacksTable(AppContext appContext, DatabaseHelper databaseHelper) 
	{
		super(appContext, databaseHelper);
		cache = null;
	}

	@Override
	public void createTable(SQLiteDatabase db) 
	{
		db.execSQL("DROP TABLE IF EXISTS feedbacks");
		// latitude and longitude are INTEGER columns holding the degree value times one million,
		// rounded by addFeedback.
		db.execSQL("CREATE TABLE feedbacks(id INTEGER PRIMARY KEY, bssid TEXT, ssid TEXT, latitude INTEGER, longitude INTEGER, objectid INTEGER, name TEXT, email TEXT, category INTEGER, subject TEXT, message TEXT, time INTEGER)");
        Log.info("DB Created feedbacks");
		cache = null;
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion) 
	{
	}

	public FeedbackEntry newEntry()
	{
		return new FeedbackEntry(this);
	}
	
	public ArrayList getFeedbacks()
	{
		synchronized(getLock())
		{
			if (null != cache)
				return (ArrayList)cache.clone();
			
			// Unlike getDiagnostics, a failed read here does not invalidate any asset. Nothing is
			// cached until every row was read.
			try 
			{
				ArrayList<FeedbackEntry> list = new ArrayList<FeedbackEntry>();
				
				beginRead("getFeedbacks");
				
				setCursor(getReadableDb().rawQuery("SELECT id,bssid,ssid,latitude,longitude,objectid,name,email,category,subject,message,time FROM feedbacks", null));
	            if (getCursor() != null) 
	            {
	                if (getCursor().moveToFirst()) 
	                {
	                    do 
	                    {
	                    	FeedbackEntry entry = newEntry();
	                    	entry.id = getCursor().getLong(0);
	                    	entry.bssid = getCursor().getString(1);
	                    	entry.ssid = getCursor().getString(2);
	                    	// Converts back from millionths, e.g. a stored 40712800 gives 40.7128.
	                    	entry.latitude = getCursor().getLong(3) / 1000000.;
	                    	entry.longitude = getCursor().getLong(4) / 1000000.;
	                    	entry.objectId = getCursor().getLong(5);
	                    	entry.name = getCursor().getString(6);
	                    	entry.email = getCursor().getString(7);
	                    	entry.category = getCursor().getInt(8);
	                    	entry.subject = getCursor().getString(9);
	                    	entry.message = getCursor().getString(10);
	                    	entry.time = getCursor().getLong(11);

	                    	list.add(entry);
	                    } 
	                    while (getCursor().moveToNext());                       
	                }
	                
	                closeCursor();
	            }
				cache = list;
	            
	        } 
			catch (Exception e) 
	        {
	        	logError(e);
	        } 
			finally 
	        {
				endRead();
	        }
			
			// cache is still null only when the read threw, so an empty list is returned and the
			// next call retries.
			if (null == cache)
			{
				return new ArrayList();
			}
		
			return (ArrayList)cache.clone();
		}
	}

	public void addFeedback(String bssid, String ssid, Double latitude, Double longitude, Long objectId, String name, String email, Integer category, String subject, String message) 
	{
		synchronized(getLock())
		{
			try 
			{
				beginWrite("addFeedback");
				
			    ContentValues values = new ContentValues();
			    values.put("bssid", bssid);
				values.put("ssid", ssid);
				// Rounded to the nearest millionth on both sides of zero: 1.0000006 becomes
				// 1000001 and -1.0000006 becomes -1000001. A null latitude or longitude throws on
				// unboxing, handleError catches it, and no row is inserted.
				values.put("latitude", Math.round(latitude * 1000000));
				values.put("longitude", Math.round(longitude * 1000000));
				values.put("objectid", objectId);
				values.put("name", name);
				values.put("email", email);
				values.put("category", category);
				values.put("subject", subject);
				values.put("message", message);
				// Integer division, so the column holds whole units of Clock.now() divided by
				// 1000.
				values.put("time", Clock.now() / 1000);
				
				getWritableDb().insert("feedbacks", null, values);
				cache = null;
			} 
			catch (Exception e) 
			{
				logError(e);
			} 
			finally 
			{
				endWrite();
			}
		}

        // Outside the lock; getFeedbacks re-reads the whole table here because a successful insert
        // cleared cache.
        Log.info("DB Added feedback, count " + DataFormat.integerToString(getFeedbacks().size()));
	}

	public void clearFeedbacks() 
	{
		synchronized(getLock())
		{
			try 
			{
				beginWrite("removeFeedbacks");
				
				// Recreating the table empties it; createTable also resets cache itself.
				createTable(getWritableDb());

				cache = null;
			}
			catch (Exception e) 
			{
				logError(e);
			} 
			finally 
			{
				endWrite();
			}
		}
	}

	public void removeFeedback(Long id) 
	{
		int result = 0;
		synchronized(getLock())
		{
			try 
			{
				beginWrite("removeFeedback");
				
				// Deletes by primary key; result counts deleted rows and stays 0 if the call
				// threw, which gates the log message below.
				result = getWritableDb().delete("feedbacks", "id=?", new String[] { DataFormat.longToString(id) });
				cache = null;
			} 
			catch (Exception e) 
			{
				logError(e);
			} 
			finally 
			{
				endWrite();
			}
		}

		if (result > 0)
		{
	        Log.info("DB Removed feedback, id " + id);
		}

	}
}
