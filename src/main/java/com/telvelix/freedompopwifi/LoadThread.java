package com.telvelix.freedompopwifi;

//LOADER THREAD - INSTANCES CREATE LOAD ON REMOTE SERVER (2x RUNNABLE)
//-------------------------------------------------------------------------------

class LoadThread extends Thread
{

	//SPEED TESTER OBJECT
	final SpeedTester owner;

	//RUNNABLE
	LoadThread(SpeedTester owner) {
		this.owner = owner;
	}

	//METHOD - RUN
	//-------------------------------------------------------------------------------
	@Override
	public void run() {
		Log.threadStart("LoadThroughput");
		try {
			// Runs the same runLoad loop as loadSpeed's caller, sharing its URL, window and fetch
			// count. loadSpeed starts two of these.
			this.owner.runLoad();
		}
		catch (Throwable t) { Log.error(t); }
		Log.threadEnd();
	}
}
