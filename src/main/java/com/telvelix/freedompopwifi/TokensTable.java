package com.telvelix.freedompopwifi;

import android.database.sqlite.SQLiteDatabase;

/**
 * The tokens table: a named token and its expiration per row. Nothing in the app reads or writes it yet.
 */
public class TokensTable extends BaseTable
{
	public TokensTable(AppContext app, DatabaseHelper dbHelper)
	{
		super(app, dbHelper);
	}

	@Override
	public String getTitle()
	{
		return "Tokens";
	}

	@Override
	public String getTableName()
	{
		return "tokens";
	}

	@Override
	public void createTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS tokens");
		db.execSQL("CREATE TABLE tokens(id INTEGER PRIMARY KEY, name TEXT, value TEXT, expiration INTEGER)");
		Log.debug("DB Created tokens");
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int version)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS tokens(id INTEGER PRIMARY KEY, name TEXT, value TEXT, expiration INTEGER)");
	}
}
