package com.telvelix.freedompopwifi;

import android.database.sqlite.SQLiteDatabase;

/**
 * The networks table: a network's SSID, BSSID and security per row. Nothing in the app reads or writes it yet.
 */
public class NetworksTable extends BaseTable
{
	public NetworksTable(AppContext app, DatabaseHelper dbHelper)
	{
		super(app, dbHelper);
	}

	@Override
	public String getTitle()
	{
		return "Networks";
	}

	@Override
	public String getTableName()
	{
		return "networks";
	}

	@Override
	public Boolean isAnonymizedColumn(String tableName, String column)
	{
		return false;
	}

	@Override
	public void createTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS networks");
		db.execSQL("CREATE TABLE networks(id INTEGER PRIMARY KEY, ssid TEXT, bssid TEXT, security TEXT, time INTEGER)");
		Log.debug("DB Created networks");
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int version)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS networks(id INTEGER PRIMARY KEY, ssid TEXT, bssid TEXT, security TEXT, time INTEGER)");
	}
}
