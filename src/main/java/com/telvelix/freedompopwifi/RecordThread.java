package com.telvelix.freedompopwifi;

//RECORD THREAD - SAVES A SPEED DATAPOINT EVERY FREQUENCY UNTIL THE DURATION ENDS
//-------------------------------------------------------------------------------
class RecordThread extends Thread
{
	final SpeedTester owner;

	RecordThread(SpeedTester owner) {
		this.owner = owner;
	}

	/**
	 * Every recordingIntervalMs: ends the recording once its duration from getTicks has passed;
	 * else, when getFrequency has passed since the last datapoint, saves one and uploads.
	 */
	@Override
	public void run() {
		Log.threadStart("SpeedRecord");
		try {
			while (!isInterrupted() && owner.isRecording()) {
				Long now = Clock.now();
				if (now - owner.getTicks() >= owner.duration) {
					Log.debug("Speed recording complete");
					owner.stopRecording();
					break;
				}
				if (now - owner.getLastTicks() >= owner.getFrequency()) {
					owner.setLastTicks(now);
					owner.saveRecord();
					owner.flushRecords();
				}
				sleep(owner.recordingIntervalMs);
			}
		}
		catch (InterruptedException e) { }
		catch (Throwable t) { Log.error(t); }
		Log.threadEnd();
	}
}
