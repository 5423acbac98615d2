package com.telvelix.freedompopwifi;

import android.database.sqlite.SQLiteDatabase;

/**
 * The hosts table: a named URL per row. Nothing in the app reads or writes it yet.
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
	public Boolean isAnonymizedColumn(String tableName, String column)
	{
		return false;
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
}
