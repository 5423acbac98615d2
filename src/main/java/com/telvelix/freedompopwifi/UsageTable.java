package com.telvelix.freedompopwifi;

import android.database.sqlite.SQLiteDatabase;

/**
 * The usage table: received and sent byte counts per time. Nothing in the app reads or writes it yet.
 */
public class UsageTable extends BaseTable
{
	public UsageTable(AppContext app, DatabaseHelper dbHelper)
	{
		super(app, dbHelper);
	}

	@Override
	public String getTitle()
	{
		return "Usage";
	}

	@Override
	public String getTableName()
	{
		return "usage";
	}

	@Override
	public void createTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS usage");
		db.execSQL("CREATE TABLE usage(id INTEGER PRIMARY KEY, time INTEGER, rxbytes INTEGER, txbytes INTEGER)");
		Log.debug("DB Created usage");
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int version)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS usage(id INTEGER PRIMARY KEY, time INTEGER, rxbytes INTEGER, txbytes INTEGER)");
	}
}
