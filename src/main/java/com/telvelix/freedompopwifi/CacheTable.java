package com.telvelix.freedompopwifi;

import android.database.sqlite.SQLiteDatabase;

/**
 * The cache table: a named value and the time it was stored per row (a CacheRecord).
 */
public class CacheTable extends BaseTable
{
	public CacheTable(AppContext app, DatabaseHelper dbHelper)
	{
		super(app, dbHelper);
	}

	@Override
	public String getTitle()
	{
		return "Cache";
	}

	@Override
	public String getTableName()
	{
		return "cache";
	}

	@Override
	public void createTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS cache");
		db.execSQL("CREATE TABLE cache(id INTEGER PRIMARY KEY, name TEXT, value TEXT, time INTEGER)");
		Log.debug("DB Created cache");
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int version)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS cache(id INTEGER PRIMARY KEY, name TEXT, value TEXT, time INTEGER)");
	}
}
