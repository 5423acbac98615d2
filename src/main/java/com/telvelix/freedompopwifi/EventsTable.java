package com.telvelix.freedompopwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * The events table: an event code, message and time per row. It is the app's event logger
 * (AppContext.getEventLogger()): each logged event is kept here and queued for notification.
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

	/** Records the event and queues it for notification at the given NotificationLevel. */
	public void logEvent(Integer code, String message, Integer level)
	{
		synchronized (getLock())
		{
			try
			{
				beginWrite("logEvent");
				ContentValues row = new ContentValues();
				row.put("code", code);
				row.put("message", message);
				row.put("time", Clock.now());
				getWritableDb().insert("events", null, row);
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
		app.getNotifications().add(code, message, level);
	}
}
