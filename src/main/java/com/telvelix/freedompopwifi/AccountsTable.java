package com.telvelix.freedompopwifi;

import android.database.sqlite.SQLiteDatabase;

/**
 * The accounts table: an account name and state per row. Nothing in the app reads or writes it yet.
 */
public class AccountsTable extends BaseTable
{
	public AccountsTable(AppContext app, DatabaseHelper dbHelper)
	{
		super(app, dbHelper);
	}

	@Override
	public String getTitle()
	{
		return "Accounts";
	}

	@Override
	public String getTableName()
	{
		return "accounts";
	}

	@Override
	public Boolean isAnonymizedColumn(String tableName, String column)
	{
		return false;
	}

	@Override
	public void createTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS accounts");
		db.execSQL("CREATE TABLE accounts(id INTEGER PRIMARY KEY, name TEXT, state INTEGER, time INTEGER)");
		Log.debug("DB Created accounts");
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int version)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS accounts(id INTEGER PRIMARY KEY, name TEXT, state INTEGER, time INTEGER)");
	}
}
