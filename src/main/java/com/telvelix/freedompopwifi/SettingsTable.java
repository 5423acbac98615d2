/*
 * Settings are read once into a map by load and served from memory afterwards. Each put changes
 * the map and records the name in changed, and save writes only those names in one transaction: it
 * inserts or replaces the row, or deletes it when the value is null. Boolean and Long values are
 * stored as text and converted on read. Encrypted values go through encodeString and decodeString.
 */
package com.telvelix.freedompopwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The app's string-keyed settings (AppContext.getSettings()): one row per name. Values are read
 * into memory once; puts change the memory copy and save (or the helper's flush) writes the
 * changed names. A value put with encrypted true is stored through the database encryption.
 */
public class SettingsTable extends BaseTable
{
	/**
	 * Null means the table has not been read yet.
	 */
	private HashMap<String, String> values = null;
	/**
	 * Names put since the last successful save; a failed save keeps them, so the next save tries
	 * them again.
	 */
	private HashSet<String> changed = new HashSet<String>();

	public SettingsTable(AppContext app, DatabaseHelper dbHelper)
	{
		super(app, dbHelper);
	}

	@Override
	public String getTitle()
	{
		return "Settings";
	}

	@Override
	public String getTableName()
	{
		return "settings";
	}

	@Override
	public void createTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS settings");
		db.execSQL("CREATE TABLE settings(id INTEGER PRIMARY KEY, name TEXT UNIQUE, value TEXT)");
		Log.debug("DB Created settings");
		synchronized (getLock())
		{
			// Drops the copy of the old table so that the next read loads the new, empty one;
			// names in changed are still written by the next save.
			values = null;
		}
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int version)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS settings(id INTEGER PRIMARY KEY, name TEXT UNIQUE, value TEXT)");
	}

	@Override
	public void flush()
	{
		save();
	}

	private HashMap<String, String> load()
	{
		synchronized (getLock())
		{
			if (values == null)
			{
				HashMap<String, String> read = new HashMap<String, String>();
				try
				{
					beginRead("getSettings");
					setCursor(getReadableDb().rawQuery("SELECT name,value FROM settings", null));
					if (getCursor().moveToFirst())
					{
						do
						{
							read.put(getCursor().getString(0), getCursor().getString(1));
						}
						while (getCursor().moveToNext());
					}
					closeCursor();
					values = read;
				}
				catch (Exception e)
				{
					logError(e);
				}
				finally
				{
					endRead();
				}
				// When the read failed, this call gets whatever was read, possibly nothing, and
				// values stays null, so the next call reads the database again.
				if (values == null)
					return read;
			}
			return values;
		}
	}

	public String getString(String name, String defValue)
	{
		return getString(name, defValue, false);
	}

	/** @param encrypted true for a value put with encrypted true */
	public String getString(String name, String defValue, Boolean encrypted)
	{
		synchronized (getLock())
		{
			String value = load().get(name);
			if (value == null)
				return defValue;
			// Values put with encrypted true are held in encoded form in memory as well, so a
			// plain read returns the encoded text.
			return encrypted ? decodeString(value) : value;
		}
	}

	public void putString(String name, String value)
	{
		putString(name, value, false);
	}

	public void putString(String name, String value, Boolean encrypted)
	{
		synchronized (getLock())
		{
			// A null value stays null in the map, and save then deletes the row.
			load().put(name, encrypted && value != null ? encodeString(value) : value);
			changed.add(name);
		}
	}

	public Boolean getBoolean(String name, Boolean defValue)
	{
		String value = getString(name, null);
		// Boolean.valueOf is true only for "true", in any case; any other stored text reads as
		// false, not as defValue.
		return value == null ? defValue : Boolean.valueOf(value);
	}

	public void putBoolean(String name, Boolean value)
	{
		putString(name, String.valueOf(value));
	}

	public Long getLong(String name, Long defValue)
	{
		String value = getString(name, null);
		try
		{
			// Text that is not a number, such as "abc", gives defValue.
			return value == null ? defValue : Long.valueOf(value);
		}
		catch (NumberFormatException e)
		{
			return defValue;
		}
	}

	public void putLong(String name, Long value)
	{
		// String.valueOf turns a null value into the text "null", which getLong reads back as
		// defValue.
		putString(name, String.valueOf(value));
	}

	/** Writes the names put since the last save, in one transaction. */
	public void save()
	{
		synchronized (getLock())
		{
			if (changed.isEmpty())
				return;
			try
			{
				beginWrite("saveSettings");
				getWritableDb().beginTransaction();
				for (String name : changed)
				{
					String value = load().get(name);
					if (value == null)
					{
						getWritableDb().delete("settings", "name=?", new String[] { name });
					}
					else
					{
						ContentValues row = new ContentValues();
						row.put("name", name);
						row.put("value", value);
						// The name column is UNIQUE, so CONFLICT_REPLACE overwrites the existing
						// row for that name.
						getWritableDb().insertWithOnConflict("settings", null, row, SQLiteDatabase.CONFLICT_REPLACE);
					}
				}
				getWritableDb().setTransactionSuccessful();
				// Cleared only once every write has succeeded; after an exception the names stay
				// listed, and the transaction ends without success, so nothing is written.
				changed.clear();
			}
			catch (Exception e)
			{
				logError(e);
			}
			finally
			{
				// Ends the transaction only if one is open; without setTransactionSuccessful the
				// changes are rolled back.
				if (getWritableDb() != null && getWritableDb().inTransaction())
					getWritableDb().endTransaction();
				endWrite();
			}
		}
	}

	/** @return true while the app manages the Wi-Fi radio itself (the library's radio management flag) */
	public Boolean isAutoMode()
	{
		// A missing entry counts as on; any text other than exactly "true" counts as off.
		return getString("bx_enable_radio_management", "true").equals("true");
	}
}
