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

	/** Drops and creates every table again, empty. */
	public void reset()
	{
		app.getDatabaseHelper().recreateDatabase(true);
	}

	/** Closes the connection, so the next operation opens the database afresh. */
	public void restart()
	{
		app.getDatabaseHelper().dispose();
	}
}
