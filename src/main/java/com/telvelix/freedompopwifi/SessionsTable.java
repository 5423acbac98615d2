package com.telvelix.freedompopwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * The sessions table and the session manager (AppContext.getSessionManager()): one row per
 * session on a network, with its start and end (seconds); a session is active while its end is 0.
 */
public class SessionsTable extends BaseTable
{
	public SessionsTable(AppContext app, DatabaseHelper dbHelper)
	{
		super(app, dbHelper);
	}

	@Override
	public String getTitle()
	{
		return "Sessions";
	}

	@Override
	public String getTableName()
	{
		return "sessions";
	}

	@Override
	public void createTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS sessions");
		db.execSQL("CREATE TABLE sessions(id INTEGER PRIMARY KEY, ssid TEXT, started INTEGER, ended INTEGER)");
		Log.debug("DB Created sessions");
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int version)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS sessions(id INTEGER PRIMARY KEY, ssid TEXT, started INTEGER, ended INTEGER)");
	}

	/** @return true while a session has not ended */
	public Boolean isSessionActive()
	{
		Boolean active = false;
		synchronized (getLock())
		{
			try
			{
				beginRead("isSessionActive");
				setCursor(getReadableDb().rawQuery("SELECT count(*) FROM sessions WHERE ended=0", null));
				active = getCursor().moveToFirst() && getCursor().getInt(0) > 0;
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
		}
		return active;
	}

	/** Ends every session still open, at the current time. */
	public void shutdown()
	{
		synchronized (getLock())
		{
			try
			{
				beginWrite("shutdownSessions");
				ContentValues values = new ContentValues();
				values.put("ended", Clock.now() / 1000);
				int count = getWritableDb().update("sessions", values, "ended=?", new String[] { "0" });
				Log.debug("DB Ended " + DataFormat.integerToString(count) + " sessions");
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
