package com.telvelix.freedompopwifi;

import android.database.sqlite.SQLiteDatabase;

/**
 * The devices table: a device name and address per row. Nothing in the app reads or writes it yet.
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
	public Boolean isAnonymizedColumn(String tableName, String column)
	{
		return false;
	}

	@Override
	public void createTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS devices");
		db.execSQL("CREATE TABLE devices(id INTEGER PRIMARY KEY, name TEXT, address TEXT, time INTEGER)");
		Log.debug("DB Created devices");
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int version)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS devices(id INTEGER PRIMARY KEY, name TEXT, address TEXT, time INTEGER)");
	}
}
