package com.telvelix.freedompopwifi;

import android.database.sqlite.SQLiteDatabase;

/**
 * The profiles table: a named value per row. Nothing in the app reads or writes it yet.
 */
public class ProfilesTable extends BaseTable
{
	public ProfilesTable(AppContext app, DatabaseHelper dbHelper)
	{
		super(app, dbHelper);
	}

	@Override
	public String getTitle()
	{
		return "Profiles";
	}

	@Override
	public String getTableName()
	{
		return "profiles";
	}

	@Override
	public void createTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS profiles");
		db.execSQL("CREATE TABLE profiles(id INTEGER PRIMARY KEY, name TEXT, value TEXT)");
		Log.debug("DB Created profiles");
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int version)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS profiles(id INTEGER PRIMARY KEY, name TEXT, value TEXT)");
	}
}
