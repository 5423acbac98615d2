package com.telvelix.freedompopwifi;

import android.database.sqlite.SQLiteDatabase;

/**
 * The events table: an event code, message and time per row. Nothing in the app reads or writes it yet.
 */
public class EventsTable extends BaseTable
{
	public EventsTable(AppContext app, DatabaseHelper dbHelper)
	{
		super(app, dbHelper);
	}

	@Override
	public String getTitle()
	{
		return "Events";
	}

	@Override
	public String getTableName()
	{
		return "events";
	}

	@Override
	public Boolean isAnonymizedColumn(String tableName, String column)
	{
		return false;
	}

	@Override
	public void createTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS events");
		db.execSQL("CREATE TABLE events(id INTEGER PRIMARY KEY, code INTEGER, message TEXT, time INTEGER)");
		Log.debug("DB Created events");
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int version)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS events(id INTEGER PRIMARY KEY, code INTEGER, message TEXT, time INTEGER)");
	}
}
