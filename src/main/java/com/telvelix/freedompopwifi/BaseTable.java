package com.telvelix.freedompopwifi;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of every table DatabaseHelper registers. The connection, cursor slot, lock, error handling
 * and value protection are DatabaseHelper's; a table reaches them through the methods here, and
 * DatabaseHelper runs create, upgrade, flush and refresh on each table through this class.
 */
public abstract class BaseTable
{
	protected AppContext app = null;
	protected DatabaseHelper dbHelper = null;

	public BaseTable(AppContext app, DatabaseHelper dbHelper)
	{
		this.app = app;
		this.dbHelper = dbHelper;
	}

	/** @return the title shown for the table, e.g. "Connecteds" */
	public abstract String getTitle();

	/** @return the SQL table name, or the names comma separated when the class keeps several */
	public abstract String getTableName();

	/** @return true for a column whose values are stored encrypted or encoded */
	public Boolean isAnonymizedColumn(String tableName, String column)
	{
		return false;
	}

	/** Drops and creates the table(s) empty. */
	public abstract void createTable(SQLiteDatabase db);

	/** One upgrade step, from the given version to the next. */
	public abstract void upgradeTable(SQLiteDatabase db, int version);

	/** Writes what the table holds in memory only; a table that keeps nothing unsaved has nothing to do. */
	public void flush()
	{
	}

	/**
	 * Opens the database (creating or upgrading it when needed) and counts the rows of the
	 * table, or of the first one when the class keeps several.
	 * @return the row count, or -1 when the table can't be read
	 */
	public Integer refresh()
	{
		Integer count = -1;
		synchronized (getLock())
		{
			try
			{
				beginRead("refresh" + getTitle());
				setCursor(getReadableDb().rawQuery("SELECT count(*) FROM " + getTableName().split(",")[0], null));
				if (getCursor().moveToFirst())
				{
					count = getCursor().getInt(0);
				}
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
		return count;
	}

	public Object getLock()
	{
		return DatabaseHelper.getLock();
	}

	public void beginRead(String operation)
	{
		dbHelper.beginOperation(operation);
	}

	public void endRead()
	{
		dbHelper.endOperation();
	}

	public void beginWrite(String operation)
	{
		dbHelper.beginOperation(operation);
	}

	public void endWrite()
	{
		dbHelper.endOperation();
	}

	/** @return the open connection; null outside a begin/end pair */
	public SQLiteDatabase getReadableDb()
	{
		return dbHelper.getDatabase();
	}

	/** @return the open connection; null outside a begin/end pair */
	public SQLiteDatabase getWritableDb()
	{
		return dbHelper.getOpenWritableDatabase();
	}

	public void logError(Throwable e)
	{
		dbHelper.handleError(e);
	}

	public String encodeString(String value)
	{
		return dbHelper.encrypt(value);
	}

	public String decodeString(String value)
	{
		return dbHelper.decrypt(value);
	}

	public Long encodeLong(Long value)
	{
		return dbHelper.encode(value);
	}

	public Long decodeLong(Long value)
	{
		return dbHelper.decode(value);
	}

	public void setCursor(Cursor cursor)
	{
		dbHelper.setCursor(cursor);
	}

	public Cursor getCursor()
	{
		return dbHelper.getCursor();
	}

	public void closeCursor()
	{
		dbHelper.closeCursor();
	}
}
