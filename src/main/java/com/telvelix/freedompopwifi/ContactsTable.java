package com.telvelix.freedompopwifi;

import android.database.sqlite.SQLiteDatabase;

/**
 * The contacts table: a name, e-mail address and phone number per row. Nothing in the app reads or writes it yet.
 */
public class ContactsTable extends BaseTable
{
	public ContactsTable(AppContext app, DatabaseHelper dbHelper)
	{
		super(app, dbHelper);
	}

	@Override
	public String getTitle()
	{
		return "Contacts";
	}

	@Override
	public String getTableName()
	{
		return "contacts";
	}

	@Override
	public void createTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS contacts");
		db.execSQL("CREATE TABLE contacts(id INTEGER PRIMARY KEY, name TEXT, email TEXT, phone TEXT, time INTEGER)");
		Log.debug("DB Created contacts");
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int version)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS contacts(id INTEGER PRIMARY KEY, name TEXT, email TEXT, phone TEXT, time INTEGER)");
	}
}
