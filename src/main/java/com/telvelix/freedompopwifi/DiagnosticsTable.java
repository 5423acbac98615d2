/*
 * Keeps diagnostic messages in a SQLite table named diagnostics and serves them through an
 * in-memory list. Every method takes the lock from getLock(), and database work is bracketed by
 * beginRead/endRead or beginWrite/endWrite. getDiagnostics fills cache from the database only when
 * it is null and hands out shallow copies. addDiagnostic, removeDiagnostic, clearDiagnostics and
 * createTable set cache back to null, so the next read reloads.
 */
package com.telvelix.freedompopwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DiagnosticsTable extends BaseTable 
{
	/**
	 * Last complete list of DiagnosticEntry rows, or null when a reload is needed; callers get
	 * shallow clones, so changes to the returned list never reach it, though the entries
	 * themselves are shared.
	 */
	private ArrayList cache;
	
	@Override
	public String getTableName()
	{
		return "diagnostics";
	}
	
	@Override
	public String getTitle()
	{
		return "Diagnostics";
	}
	
	@Override
	public Boolean isAnonymizedColumn(String tableName, String column)
	{
		return false;
	}
	
	public DiagnosticsTable(AppContext appContext, DatabaseHelper databaseHelper) 
	{
		super(appContext, databaseHelper);
		cache = null;
	}

	@Override
	public void createTable(SQLiteDatabase db) 
	{
		db.execSQL("DROP TABLE IF EXISTS diagnostics");
		db.execSQL("CREATE TABLE diagnostics(id INTEGER PRIMARY KEY, category INTEGER, subject TEXT, message TEXT, time INTEGER)");
        Log.info("DB Created diagnostics");
		cache = null;
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion) 
	{
	}

	public DiagnosticEntry newEntry()
	{
		return new DiagnosticEntry(this);
	}
	
	public ArrayList getDiagnostics()
	{
		synchronized(getLock())
		{
			// Cache hit: the database is not touched at all.
			if (null != cache)
				return (ArrayList)cache.clone();
			
			boolean cacheInvalid = false;
			try 
			{
				ArrayList<DiagnosticEntry> list = new ArrayList<DiagnosticEntry>();
				
				beginRead("getDiagnostics");
				
				// There is no ORDER BY, so rows come back in whatever order SQLite returns them.
				setCursor(getReadableDb().rawQuery("SELECT id,category,subject,message,time FROM diagnostics", null));
	            if (getCursor() != null) 
	            {
	                if (getCursor().moveToFirst()) 
	                {
	                    do 
	                    {
	                    	DiagnosticEntry entry = newEntry();
	                    	entry.id = getCursor().getLong(0);
	                    	entry.category = getCursor().getInt(1);
	                    	entry.subject = getCursor().getString(2);
	                    	entry.message = getCursor().getString(3);
	                    	entry.time = getCursor().getLong(4);

	                    	list.add(entry);
	                    } 
	                    while (getCursor().moveToNext());                       
	                }
	                
	                closeCursor();
	            }
				// The cache is set once every row was read. If an exception stops the read,
				// nothing is cached and the next call reads again.
				cache = list;
	            
	        } 
			catch (Exception e) 
			{
	        	logError(e);
	        	cacheInvalid = true;
	        } 
			finally 
	        {
				endRead();
	        }
			
			if (cacheInvalid)
			{
				// Only a failed read reaches here; the asset keyed "diagnostics" is invalidated
				// while cache stays null.
				AssetRequestHandler.getInstance().invalidate("diagnostics");
			}

			if (null == cache)
			{
				// cache was null on entry and is still null only after a failed read, so callers
				// get an empty list and the next call retries.
				return new ArrayList();
			}


			return (ArrayList)cache.clone();
		}
	}

	public void addDiagnostic(Integer category, String subject, String message) 
	{
		synchronized(getLock())
		{
			try 
			{
				beginWrite("addDiagnostic");
				
			    ContentValues values = new ContentValues();
				values.put("category", category);
				values.put("subject", subject);
				values.put("message", message);
				// Stored as Clock.now() divided by 1000 with integer division, e.g.
				// 1234567 becomes 1234.
				values.put("time", Clock.now() / 1000);
				
				getWritableDb().insert("diagnostics", null, values);
				// Cleared only once the insert call has returned; an exception before this line
				// leaves the old cache in place.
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

        // Runs outside the lock and calls getDiagnostics, which re-reads the whole table after a
        // successful insert because cache was just cleared.
        Log.info("DB Added diagnostic, count " + DataFormat.integerToString(getDiagnostics().size()));
	}

	public void clearDiagnostics() 
	{
		synchronized(getLock())
		{
			try 
			{
				beginWrite("removeDiagnostics");
				
				// Clearing drops and recreates the table through createTable instead of deleting
				// rows, so ids start over.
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

	public void removeDiagnostic(Long id) 
	{
		// result stays 0 when no row matched or when the delete threw, so the log line below
		// appears only for an actual removal.
		int result = 0;
		synchronized(getLock())
		{
			try 
			{
				beginWrite("removeDiagnostic");
				
				
				result = getWritableDb().delete("diagnostics", "id=?", new String[] { DataFormat.longToString(id) });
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
	        Log.info("DB Removed diagnostic, id " + id);
		}

	}
}
