package com.telvelix.freedompopwifi;

import android.database.sqlite.SQLiteDatabase;

/**
 * The accounts table: an account name and state per row. The start reads the account's state
 * (AppContext.getAccount()).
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

	/** @return the state of the account stored last, or 0 when there is none */
	public Integer getState()
	{
		synchronized (getLock())
		{
			Integer state = 0;
			try
			{
				beginRead("getAccountState");
				setCursor(getReadableDb().rawQuery("SELECT state FROM accounts ORDER BY time DESC, id DESC LIMIT 1", null));
				if (getCursor().moveToFirst())
					state = getCursor().getInt(0);
				closeCursor();
			}
			catch (Exception e)
			{
				logError(e);
			}
			finally
			{
				endRead();
			}
			return state;
		}
	}
}
