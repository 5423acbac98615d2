package com.telvelix.freedompopwifi;

//SAMPLER THREAD - KEEPS THE SPEED TESTER'S CURRENT SPEED AT THE TRAFFIC RATE
//-------------------------------------------------------------------------------
class ThroughputThread extends Thread
{
	/** How often the rate is read, short enough for a one-second ambient sample. */
	static final long STEP_MS = 100L;

	final SpeedTester owner;

	ThroughputThread(SpeedTester owner) {
		this.owner = owner;
	}

	/** Until interrupted, writes the traffic rate since the monitor's reset, in bits a second. */
	@Override
	public void run() {
		Log.threadStart("Throughput");
		try {
			while (!isInterrupted()) {
				sleep(STEP_MS);
				if (owner.loadThread == this)
					owner.currentSpeed = owner.shared.getSystemMonitor().bytesPerSecond() * 8;
			}
		}
		catch (InterruptedException e) { }
		catch (Throwable t) { Log.error(t); }
		Log.threadEnd();
	}
}
