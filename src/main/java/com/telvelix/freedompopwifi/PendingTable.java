/*
 * Keeps tasks by name in the database, one row per name: addTask checks hasTask and inserts a row
 * with the data and a time in seconds only when that name is absent, and removeTask deletes every
 * row of the name once the task is done. Each method takes the table lock and brackets its work
 * with begin/end read or write, and database errors are logged rather than thrown.
 */
package com.telvelix.freedompopwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * The pending table: a named task with its data and time per row, kept until the task is done
 * (ServerClient keeps a wanted contact with the server here).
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

	/** Adds the task unless one of that name is already waiting. */
	public void addTask(String name, String data)
	{
		synchronized (getLock())
		{
			// Returning here keeps one row per name, so asking twice for the same task, such as
			// the "sync" contact, still leaves a single row.
			if (hasTask(name))
				return;
			try
			{
				beginWrite("addTask");
				ContentValues values = new ContentValues();
				values.put("name", name);
				values.put("data", data);
				// Clock.now is in milliseconds, so 1500 ms is stored as 1 second.
				values.put("time", Clock.now() / 1000);
				getWritableDb().insert("pending", null, values);
			}
			catch (Exception e)
			{
				logError(e);
			}
			finally
			{
				endWrite();
			}
		}
	}

	public Boolean hasTask(String name)
	{
		synchronized (getLock())
		{
			try
			{
				beginRead("hasTask");
				setCursor(getReadableDb().rawQuery("SELECT id FROM pending WHERE name=?", new String[] { name }));
				// moveToFirst is true when at least one row has this name; the cursor is closed
				// before the answer is returned.
				Boolean found = getCursor().moveToFirst();
				closeCursor();
				return found;
			}
			catch (Exception e)
			{
				logError(e);
				// A failed query reads as no task, so addTask then goes on to insert.
				return false;
			}
			finally
			{
				endRead();
			}
		}
	}

	public void removeTask(String name)
	{
		synchronized (getLock())
		{
			try
			{
				beginWrite("removeTask");
				// Every row of the name goes, not only the oldest.
				getWritableDb().delete("pending", "name=?", new String[] { name });
			}
			catch (Exception e)
			{
				logError(e);
			}
			finally
			{
				endWrite();
			}
		}
	}
}
