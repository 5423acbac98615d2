package com.telvelix.freedompopwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

/**
 * The app's numbered options (AppContext.getFeatures()): one integer value per option number,
 * a flag being on when its value is not 0. An option never set reads as its default below, or 0.
 */
public class ConfigTable extends BaseTable
{
	/** Defaults of the options whose callers need a value before anything sets one. */
	private static final HashMap<Integer, Long> DEFAULTS = new HashMap<Integer, Long>();
	static
	{
		// preapproved downloads (PreapprovalManager): the longest a downloaded region (76) or, with
		// no fix, the last download (75) counts as current, in ms; how many days downloaded
		// hotspots (106) and traders (107) are kept, less a margin in days (111, 112) for the age
		// asked of the server
		DEFAULTS.put(75, 86400000L);
		DEFAULTS.put(76, 7 * 86400000L);
		DEFAULTS.put(106, 30L);
		DEFAULTS.put(107, 30L);
		DEFAULTS.put(111, 1L);
		DEFAULTS.put(112, 1L);
		// the auto-connect engine (BxApproval, ApprovalCheckRunnable): the weakest signal, in
		// dBm, of a network it joins (5)
		DEFAULTS.put(5, -80L);
		// the captive check (CaptiveCheckThread) is on (80); how long a portal's BSSID and SSID (31),
		// its SSID alone (32) and a network failing the certificate check (33) stay blacklisted, in ms
		DEFAULTS.put(80, 1L);
		DEFAULTS.put(31, 3600000L);
		DEFAULTS.put(32, 600000L);
		DEFAULTS.put(33, 86400000L);
		// the jobs that nothing else switches on: frequent networks (97, FrequentNetworks.tick) and
		// the permission reminder (116, BxPermissions)
		DEFAULTS.put(97, 1L);
		DEFAULTS.put(116, 1L);
	}

	private HashMap<Integer, Long> values = null;

	public ConfigTable(AppContext app, DatabaseHelper dbHelper)
	{
		super(app, dbHelper);
	}

	@Override
	public String getTitle()
	{
		return "Config";
	}

	@Override
	public String getTableName()
	{
		return "config";
	}

	@Override
	public void createTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS config");
		db.execSQL("CREATE TABLE config(id INTEGER PRIMARY KEY, value INTEGER)");
		Log.debug("DB Created config");
		synchronized (getLock())
		{
			values = null;
		}
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int version)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS config(id INTEGER PRIMARY KEY, value INTEGER)");
	}

	private HashMap<Integer, Long> load()
	{
		synchronized (getLock())
		{
			if (values == null)
			{
				HashMap<Integer, Long> read = new HashMap<Integer, Long>();
				try
				{
					beginRead("getConfig");
					setCursor(getReadableDb().rawQuery("SELECT id,value FROM config", null));
					if (getCursor().moveToFirst())
					{
						do
						{
							read.put(getCursor().getInt(0), getCursor().getLong(1));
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
				return read;
			}
			return values;
		}
	}

	public Long getLong(Integer id)
	{
		synchronized (getLock())
		{
			Long value = load().get(id);
			if (value == null)
				value = DEFAULTS.get(id);
			return value == null ? 0L : value;
		}
	}

	public Integer getInt(Integer id)
	{
		return getLong(id).intValue();
	}

	public Boolean isEnabled(Integer id)
	{
		return getLong(id) != 0;
	}

	/** Option 118: the manifest receiver is switched off when a push starts the service, which registers its own (GcmHandler). */
	public Boolean shouldDisableReceiver()
	{
		return isEnabled(118);
	}

	public void set(Integer id, Boolean enabled)
	{
		set(id, enabled ? 1L : 0L);
	}

	/** Stores the option's value at once. */
	public void set(Integer id, Long value)
	{
		synchronized (getLock())
		{
			try
			{
				load().put(id, value);
				beginWrite("setConfig");
				ContentValues row = new ContentValues();
				row.put("id", id);
				row.put("value", value);
				getWritableDb().insertWithOnConflict("config", null, row, SQLiteDatabase.CONFLICT_REPLACE);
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
}
