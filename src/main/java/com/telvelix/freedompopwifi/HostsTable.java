package com.telvelix.freedompopwifi;

import android.database.sqlite.SQLiteDatabase;

/**
 * The hosts table: the URL of each named host (e.g. "speedtest", the speed test's download).
 */
public class HostsTable extends BaseTable
{
	public HostsTable(AppContext app, DatabaseHelper dbHelper)
	{
		super(app, dbHelper);
	}

	@Override
	public String getTitle()
	{
		return "Hosts";
	}

	@Override
	public String getTableName()
	{
		return "hosts";
	}

	@Override
	public void createTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS hosts");
		db.execSQL("CREATE TABLE hosts(id INTEGER PRIMARY KEY, name TEXT, url TEXT)");
		Log.debug("DB Created hosts");
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int version)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS hosts(id INTEGER PRIMARY KEY, name TEXT, url TEXT)");
	}

	/** One named URL. */
	public static class Host
	{
		public String name = "";
		public String url = "";
	}

	/** @return the host of that name, or null when none is stored */
	public Host find(String name)
	{
		Host found = null;
		synchronized (getLock())
		{
			try
			{
				beginRead("findHost");
				setCursor(getReadableDb().query("hosts", new String[] { "name", "url" }, "name=?", new String[] { name }, null, null, "id DESC", "1"));
				if (getCursor().moveToFirst())
				{
					found = new Host();
					found.name = getCursor().getString(0);
					found.url = getCursor().getString(1);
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
