package com.telvelix.freedompopwifi;

import android.database.sqlite.SQLiteDatabase;

/**
 * The pending table: a named task with its data and time per row. Nothing in the app reads or writes it yet.
 */
public class PendingTable extends BaseTable
{
	public PendingTable(AppContext app, DatabaseHelper dbHelper)
	{
		super(app, dbHelper);
	}

	@Override
	public String getTitle()
	{
		return "Pending";
	}

	@Override
	public String getTableName()
	{
		return "pending";
	}

	@Override
	public Boolean isAnonymizedColumn(String tableName, String column)
	{
		return false;
	}

	@Override
	public void createTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS pending");
		db.execSQL("CREATE TABLE pending(id INTEGER PRIMARY KEY, name TEXT, data TEXT, time INTEGER)");
		Log.debug("DB Created pending");
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int version)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS pending(id INTEGER PRIMARY KEY, name TEXT, data TEXT, time INTEGER)");
	}
}
