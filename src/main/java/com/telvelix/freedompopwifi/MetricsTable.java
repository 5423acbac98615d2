package com.telvelix.freedompopwifi;

import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;

/**
 * The metrics table: the last value reported for each metric number.
 * restore reads them back into memory when the database helper starts.
 */
public class MetricsTable extends BaseTable
{
	private LinkedHashMap<Integer, Long> metrics = new LinkedHashMap<Integer, Long>();

	public MetricsTable(AppContext app, DatabaseHelper dbHelper)
	{
		super(app, dbHelper);
	}

	@Override
	public String getTitle()
	{
		return "Metrics";
	}

	@Override
	public String getTableName()
	{
		return "metrics";
	}

	@Override
	public void createTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS metrics");
		db.execSQL("CREATE TABLE metrics(id INTEGER PRIMARY KEY, value INTEGER)");
		Log.debug("DB Created metrics");
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int version)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS metrics(id INTEGER PRIMARY KEY, value INTEGER)");
	}

	/** Reads the stored metrics back into memory, replacing what was there. */
	public void restore()
	{
		synchronized (getLock())
		{
			try
			{
				beginRead("restoreMetrics");
				setCursor(getReadableDb().rawQuery("SELECT id,value FROM metrics", null));
				LinkedHashMap<Integer, Long> read = new LinkedHashMap<Integer, Long>();
				if (getCursor().moveToFirst())
				{
					do
					{
						read.put(getCursor().getInt(0), getCursor().getLong(1));
					}
					while (getCursor().moveToNext());
				}
				closeCursor();
				metrics = read;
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
	}
}
