package com.telvelix.freedompopwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * The devices table, the blacklist of access points (AppContext.blacklistStore()): a BSSID
 * (address) and SSID (name) per row, kept until its expiry time (ms). An empty BSSID lists the
 * whole SSID. The position (millionths of a degree, 0 for none), the caller's flag and the type
 * (why it was listed: 5 captive portal, 9 certificate) are kept with the entry.
 */
public class DevicesTable extends BaseTable
{
	public DevicesTable(AppContext app, DatabaseHelper dbHelper)
	{
		super(app, dbHelper);
	}

	@Override
	public String getTitle()
	{
		return "Devices";
	}

	@Override
	public String getTableName()
	{
		return "devices";
	}

	@Override
	public void createTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS devices");
		db.execSQL("CREATE TABLE devices(id INTEGER PRIMARY KEY, name TEXT, address TEXT, latitude INTEGER, longitude INTEGER, time INTEGER, flag INTEGER, type INTEGER)");
		Log.debug("DB Created devices");
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int version)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS devices(id INTEGER PRIMARY KEY, name TEXT, address TEXT, latitude INTEGER, longitude INTEGER, time INTEGER, flag INTEGER, type INTEGER)");
	}

	/** Lists the BSSID and SSID (or, with an empty BSSID, the SSID) until expires (ms); expired entries go. */
	public void add(String bssid, String ssid, Double latitude, Double longitude, Long expires, Boolean flag, Integer type)
	{
		synchronized (getLock())
		{
			try
			{
				beginWrite("addDevice");
				getWritableDb().delete("devices", "time<=?", new String[] { Long.toString(Clock.now()) });
				ContentValues row = new ContentValues();
				row.put("name", ssid);
				row.put("address", bssid);
				row.put("latitude", Math.round(latitude * 1e6));
				row.put("longitude", Math.round(longitude * 1e6));
				row.put("time", expires);
				row.put("flag", flag ? 1 : 0);
				row.put("type", type);
				getWritableDb().insert("devices", null, row);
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

	/** @return true when an unexpired entry lists the SSID, alone or with this BSSID */
	public Boolean contains(String bssid, String ssid, Double latitude, Double longitude)
	{
		Boolean found = false;
		synchronized (getLock())
		{
			try
			{
				beginRead("containsDevice");
				setCursor(getReadableDb().query("devices", new String[] { "id" }, "name=? AND (address='' OR address=? COLLATE NOCASE) AND time>?",
						new String[] { ssid, bssid, Long.toString(Clock.now()) }, null, null, null, "1"));
				found = getCursor().moveToFirst();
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

	/** @return the newest entry, expired or not, that lists the SSID alone or with this BSSID, or null */
	public HistoryEntry lookup(String bssid, String ssid, Double latitude, Double longitude)
	{
		HistoryEntry found = null;
		synchronized (getLock())
		{
			try
			{
				beginRead("lookupDevice");
				setCursor(getReadableDb().query("devices", new String[] { "time", "type" }, "name=? AND (address='' OR address=? COLLATE NOCASE)",
						new String[] { ssid, bssid }, null, null, "id DESC", "1"));
				if (getCursor().moveToFirst())
				{
					found = new HistoryEntry();
					found.finishedAt = getCursor().getLong(0);
					found.state = getCursor().getInt(1);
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

	/** Ends every entry now (the list menu's "unblock all"); the map redraws. */
	public void unblockAll()
	{
		ContentValues row = new ContentValues();
		row.put("time", Clock.now());
		write("unblockDevices", row);
	}

	/** Removes every entry (the list menu's "clear history"); the map redraws. */
	public void clearHistory()
	{
		write("clearDevices", null);
	}

	private void write(String operation, ContentValues row)
	{
		synchronized (getLock())
		{
			try
			{
				beginWrite(operation);
				if (row != null)
					getWritableDb().update("devices", row, "time>?", new String[] { Long.toString(Clock.now()) });
				else
					getWritableDb().delete("devices", null, null);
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
}
