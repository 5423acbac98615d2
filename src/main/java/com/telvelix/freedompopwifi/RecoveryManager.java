package com.telvelix.freedompopwifi;

/**
 * Recovers the local database after its creation or upgrade failed (run by ErrorReportTask).
 */
public class RecoveryManager
{
	private final AppContext app;

	public RecoveryManager(AppContext app)
	{
		this.app = app;
	}

	/** Closes the database and deletes its file, so the next open creates every table afresh. */
	public void reset()
	{
		DatabaseHelper db = app.getDatabaseHelper();
		synchronized (DatabaseHelper.getLock())
		{
			db.dispose();
			db.close();
			AppContext.getContext().deleteDatabase(db.getDatabaseName());
		}
	}

	/** Opens the database again now. */
	public void restart()
	{
		app.getDatabaseHelper().getDiagnosticsTable().refresh();
	}
}
