package com.telvelix.freedompopwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * The connection history (AppContext.getConnectionHistory()): networks the app connected to or
 * left, each with the state it ended in and when the entry runs out. A network matches an entry by
 * SSID (ignoring case), by BSSID unless either is "", and by position (within 200 m) unless either
 * is 0,0. Latitude and longitude are stored as whole millionths of a degree, times in ms.
 */
public class ConnectionHistory extends BaseTable
{
	private static final Long RANGE = 200L;

	public ConnectionHistory(AppContext app, DatabaseHelper dbHelper)
	{
		super(app, dbHelper);
	}

	@Override
	public String getTitle()
	{
		return "History";
	}

	@Override
	public String getTableName()
	{
		return "connectionhistory";
	}

	@Override
	public Boolean isAnonymizedColumn(String tableName, String column)
	{
		return column.equals("ssid") || column.equals("bssid");
	}

	@Override
	public void createTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS connectionhistory");
		db.execSQL("CREATE TABLE connectionhistory(id INTEGER PRIMARY KEY, bssid TEXT, ssid TEXT, latitude INTEGER, longitude INTEGER, finished INTEGER, state INTEGER, time INTEGER)");
		Log.debug("DB Created connectionhistory");
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int version)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS connectionhistory(id INTEGER PRIMARY KEY, bssid TEXT, ssid TEXT, latitude INTEGER, longitude INTEGER, finished INTEGER, state INTEGER, time INTEGER)");
	}

	/** Adds an entry, replacing the one of the same network and position. */
	public void add(String bssid, String ssid, Double latitude, Double longitude, Long finishedAt, Boolean notify, Integer state)
	{
		synchronized (getLock())
		{
			try
			{
				beginWrite("addHistory");
				Long lat = Math.round(latitude * 1e6), lng = Math.round(longitude * 1e6);
				getWritableDb().delete("connectionhistory", "bssid=? COLLATE NOCASE AND ssid=? COLLATE NOCASE AND latitude=? AND longitude=?", new String[] { bssid, ssid, lat.toString(), lng.toString() });
				ContentValues values = new ContentValues();
				values.put("bssid", bssid);
				values.put("ssid", ssid);
				values.put("latitude", lat);
				values.put("longitude", lng);
				values.put("finished", finishedAt);
				values.put("state", state);
				values.put("time", Clock.now());
				getWritableDb().insert("connectionhistory", null, values);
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
		if (notify)
		{
			dbHelper.getChangeNotifier().notifyChanged();
		}
	}

	/** Ends every entry that has not run out yet (unblocks every network); the entries stay as history. */
	public void unblockAll()
	{
		ContentValues values = new ContentValues();
		values.put("finished", Clock.now());
		write("unblockHistory", values);
	}

	/** Removes every entry. */
	public void clearHistory()
	{
		write("clearHistory", null);
	}

	/** Ends the entries not run out with values, or removes all entries without; tells the change notifier. */
	private void write(String operation, ContentValues values)
	{
		synchronized (getLock())
		{
			try
			{
				beginWrite(operation);
				if (values != null)
				{
					getWritableDb().update("connectionhistory", values, "finished>?", new String[] { Clock.now().toString() });
				}
				else
				{
					getWritableDb().delete("connectionhistory", null, null);
				}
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
		dbHelper.getChangeNotifier().notifyChanged();
	}

	/** @return true when an entry that has not run out matches the network */
	public Boolean contains(String bssid, String ssid, Double latitude, Double longitude)
	{
		HistoryEntry entry = lookup(bssid, ssid, latitude, longitude);
		return entry != null && entry.finishedAt > Clock.now();
	}

	/** @return the newest entry that matches the network, run out or not, or null */
	public HistoryEntry lookup(String bssid, String ssid, Double latitude, Double longitude)
	{
		HistoryEntry found = null;
		synchronized (getLock())
		{
			try
			{
				beginRead("lookupHistory");
				setCursor(getReadableDb().query("connectionhistory", new String[] { "id", "bssid", "ssid", "latitude", "longitude", "finished", "state", "time" }, "ssid=? COLLATE NOCASE", new String[] { ssid }, null, null, "time DESC, id DESC", null));
				if (getCursor().moveToFirst())
				{
					do
					{
						HistoryEntry entry = new HistoryEntry();
						entry.id = getCursor().getLong(0);
						entry.bssid = getCursor().getString(1);
						entry.ssid = getCursor().getString(2);
						entry.latitude = getCursor().getLong(3) / 1e6;
						entry.longitude = getCursor().getLong(4) / 1e6;
						entry.finishedAt = getCursor().getLong(5);
						entry.state = getCursor().getInt(6);
						entry.time = getCursor().getLong(7);
						boolean sameBssid = bssid.length() == 0 || entry.bssid.length() == 0 || bssid.equalsIgnoreCase(entry.bssid);
						boolean anywhere = (latitude == 0.0 && longitude == 0.0) || (entry.latitude == 0.0 && entry.longitude == 0.0);
						if (sameBssid && (anywhere || GeoDistance.distance(entry.latitude, entry.longitude, latitude, longitude) <= RANGE))
						{
							found = entry;
							break;
						}
					}
					while (getCursor().moveToNext());
				}
				closeCursor();
			}
			catch (Exception e)
			{
				logError(e);
			}
			finally
			{
				endRead();
			}
		}
		return found;
	}

}
