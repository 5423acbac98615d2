/*
 * Runs one speed check for its SpeedTester owner. It waits until the connection is recent,
 * connected and past any captive portal, then alternates short ambient samples with loaded
 * downloads from the primary and secondary speed-test hosts until owner.lastResult passes
 * owner.threshold or the recent window since t1 closes. Readings go into owner.lastResult, which
 * keeps the larger magnitude, negative for ambient and positive for loaded. After publishing, a
 * result at or under the threshold starts slow polling, and ambient sampling then goes on while
 * the device stays active. An interrupt from stopCheck ends it at the next sleep, and the finally
 * block releases the owner's state under SpeedTester.lock.
 */
package com.telvelix.freedompopwifi;

//SPEED CHECK THREAD
//-------------------------------------------------------------------------------
class SpeedCheckThread extends Thread
{

	//SPEED TESTER OBJECT
	final SpeedTester owner;

	//RUNNABLE
	SpeedCheckThread(SpeedTester owner) {
		this.owner = owner;
	}

	//METHOD - RUN
	//-------------------------------------------------------------------------------
	@Override
	public void run() {

		// One try covers every step, so an InterruptedException from any sleep ends the thread
		// quietly, while other errors are logged.
		try {

			Log.threadStart("SpeedCheck");
			Log.debug("Start speed check thread");
			DeviceInfo device = owner.shared.device();
			// t1 opens the recent window: each loop that tests t1 > Clock.now() - recentWindowMs
			// keeps going only while fewer than recentWindowMs (30000 by default, so 30 s) have
			// passed since t1.
			Long t1 = Clock.now();

			//GET SPEED TEST SOURCES
			HostsTable.Host primaryHost = owner.shared.getDatabaseHelper().getHostsTable().find("speedtest");
			// A missing host gives an empty URL, and loadSpeed then picks the source URL itself.
			String primaryUrl = primaryHost != null ? primaryHost.url : "";
			HostsTable.Host secondaryHost = owner.shared.getDatabaseHelper().getHostsTable().find("speedtest2");
			// An empty secondary URL makes each round skip the secondary download and take the
			// else branch further down.
			String secondaryUrl = secondaryHost != null ? secondaryHost.url : "";

			//WAIT WHILE THE CONNECTION IS TOO RECENT, BUSY, OFFLINE OR BEHIND A CAPTIVE PORTAL
			SystemMonitor access = owner.shared.getSystemMonitor();
			if (!device.isRecentConnection() || !owner.shared.getConnection().isConnected() || owner.shared.getConnection().isCaptivePortal()) {
				// Polls every retryDelayMs until the window since t1 has passed, the monitor is
				// idle and the link is up without a portal. The check inside leaves early once the
				// connection is recent, the server is reachable and the link is usable, restarting
				// t1 so measuring gets a full window.
				while (t1 > Clock.now() - owner.recentWindowMs || access.isBusy()
						|| !owner.shared.getConnection().isConnected() || owner.shared.getConnection().isCaptivePortal()) { 
					if (device.isRecentConnection() && owner.shared.getServer().isReachable()
							&& owner.shared.getConnection().isConnected() && !owner.shared.getConnection().isCaptivePortal()) {
						t1 = Clock.now();
						Log.debug("Starting speed check");
						break;
					}
					sleep(owner.retryDelayMs); 
				}
				// The device may have gone inactive while waiting, so both it and the link are
				// checked again before measuring.
				if (!device.isActive() || !owner.shared.getConnection().isConnected() || owner.shared.getConnection().isCaptivePortal())
					return;
			}
			if (device.isRecentConnection())
				t1 = Clock.now();

			//KEEP TRACK OF SUCCESSFUL LOAD
			Boolean loadDetected = false;

			//MEASURE AMBIENT SPEED
			while (device.isActive() && (t1 > Clock.now() - owner.recentWindowMs
					|| !owner.shared.getConnection().isConnected() || owner.shared.getConnection().isCaptivePortal())){

				//WAIT IF CAPTIVE PORTAL DETECTED
				if (owner.shared.getConnection().isCaptivePortal()) {
					Log.debug("Waiting for captive portal to be signed in");
					sleep(owner.captivePollMs);
					continue;
				}

				//SEE IF WE ALREADY PASS THRESHOLD COMPARING PAST READING TO USE AS AMBIENT
				Long speedAmbient = owner.measureAmbient();
				// Keeps whichever magnitude is larger and stores ambient readings negated: with
				// lastResult 0 and an ambient reading of 400000, it becomes -400000, and a later
				// load of 300000 leaves it at -400000.
				owner.lastResult = (Math.abs(owner.lastResult) > speedAmbient) ? owner.lastResult : -speedAmbient;
				if (Math.abs(owner.lastResult) > owner.threshold) {
					Log.debug("Check complete: Ambient speed is above the threshold of "
							+ DataFormat.formatBitrate(owner.threshold, 1) + " with " 
							+ DataFormat.formatBitrate(Math.abs(owner.lastResult), 1));
					break;
				}

				//MEASURE DOWNLOAD SPEED OF PRIMARY SOURCE
				if (device.isActive() && (t1 >= Clock.now() - owner.recentWindowMs)) {
					// Passing threshold as the load limit lets runLoad stop as soon as
					// currentSpeed reaches it.
					Long speedPrimary = owner.loadSpeed(primaryUrl, owner.shortDuration, owner.threshold);
					// Any positive loaded reading sets loadDetected, which skips the long retry
					// after this loop.
					if (speedPrimary > 0)
						loadDetected = true;
					owner.lastResult = (Math.abs(owner.lastResult) > speedPrimary) ? owner.lastResult : speedPrimary;
					if (Math.abs(owner.lastResult) > owner.threshold) {
						Log.debug("Check complete: Loaded speed to primary source is above the threshold of "
								+ DataFormat.formatBitrate(owner.threshold, 1) + " with " 
								+ DataFormat.formatBitrate(Math.abs(owner.lastResult), 1));
						break;
					}
				} else break;

				//MEASURE DOWNLOAD SPEED OF SECONDARY SOURCE
				if (device.isActive() && (t1 >= Clock.now() - owner.recentWindowMs)) {
					if (secondaryUrl.length()>0) {
						Long speedSecondary = owner.loadSpeed(secondaryUrl, owner.shortDuration, owner.threshold);
						if (speedSecondary > 0)
							loadDetected = true;
						owner.lastResult = (Math.abs(owner.lastResult) > speedSecondary) ? owner.lastResult : speedSecondary;
						if (Math.abs(owner.lastResult) > owner.threshold) {
							Log.debug("Check complete: Loaded speed to secondary source is above the threshold of "
									+ DataFormat.formatBitrate(owner.threshold, 1) + " with " 
									+ DataFormat.formatBitrate(Math.abs(owner.lastResult), 1));
							break;
						}
					} else {
						// Without a secondary URL the round ends here, with the same captivePollMs
						// wait as a full round.
						sleep(owner.captivePollMs);
						continue;
					}
				} else break;

				//WAIT BEFORE THE NEXT ROUND IF STILL ACTIVE AND RECENT
				if (device.isActive() && (t1 >= Clock.now() - owner.recentWindowMs))
					sleep(owner.captivePollMs);
				else break;

			}

			//IF ALL MEASUREMENTS CAME BACK 0, TRY ONE MORE TIME WITH AN EXTENDED DOWNLOAD
			if (device.isActive()
					&& !owner.shared.getConnection().isCaptivePortal()
					&& Math.abs(owner.lastResult) < owner.threshold
					&& !loadDetected) {
				Log.debug("Failed to measure loaded speed, attempt one more time with a longer duration");
				// A last attempt with one longDuration (10000 ms) download from the primary
				// source, still limited by threshold.
				Long speedPrimary = owner.loadSpeed(primaryUrl, owner.longDuration, owner.threshold);
				owner.lastResult = (Math.abs(owner.lastResult) > speedPrimary) ? owner.lastResult : speedPrimary;
			}

			//SPEED CHECK DONE, PUBLISH RESULT
			if (owner.checkThread == this)
				owner.checking = false;
			owner.shared.refreshStatus();
			WifiEventDispatcher.dispatchCapacityMeasured(owner.lastResult);

			//ON FAILURE KEEP CHECKING UNTIL THE THRESHOLD IS PASSED
			if (Math.abs(owner.lastResult) <= owner.threshold) {
				Log.debug("Speed check failed to achieve threshold of "
						+ DataFormat.formatBitrate(owner.threshold, 1) + " with "
						+ DataFormat.formatBitrate(Math.abs(owner.lastResult), 1)
						+ ", so keep doing ongoing speed check until it passes");
				WifiEventDispatcher.dispatchSlowInternet();
				Boolean orRemote = false;
				while (device.isActive()) {
					if (!owner.shared.getConnection().isCaptivePortal()) {
						Long speedAmbient = owner.measureAmbient();
						owner.lastResult = (Math.abs(owner.lastResult) > speedAmbient) ? owner.lastResult : -speedAmbient;
						owner.shared.refreshStatus();
						WifiEventDispatcher.dispatchCapacityMeasured(owner.lastResult);
						if (Math.abs(owner.lastResult) > owner.threshold) {
							Log.debug("Check complete: Ambient speed is above the threshold of "
									+ DataFormat.formatBitrate(owner.threshold, 1) + " with " 
									+ DataFormat.formatBitrate(Math.abs(owner.lastResult), 1));
							break;
						}
					} else {
						Log.debug("Waiting for captive portal to be signed in");
						sleep(owner.portalPollMs); 
						continue;
					}
					if (orRemote){
						Long speedPrimary = owner.loadSpeed(primaryUrl, owner.shortDuration, owner.threshold);
						owner.lastResult = (Math.abs(owner.lastResult) > speedPrimary) ? owner.lastResult : speedPrimary;
						owner.shared.refreshStatus();
						WifiEventDispatcher.dispatchCapacityMeasured(owner.lastResult);
						if (Math.abs(owner.lastResult) > owner.threshold) {
							Log.debug("Check complete: Loaded speed to primary source is above the threshold of "
									+ DataFormat.formatBitrate(owner.threshold, 1) + " with " 
									+ DataFormat.formatBitrate(Math.abs(owner.lastResult), 1));
							break;
						}
						sleep(owner.loadedPollMs);
					}
					else {
						// While the system monitor is busy, it polls every idlePollMs (5000 ms)
						// instead of waiting slowPollMs (60000 ms) before the next ambient sample.
						if (access.isBusy()){
							sleep(owner.idlePollMs);
							continue;
						}
						sleep(owner.slowPollMs);
					}
				}
			}

			//KEEP MEASURING AMBIENT SPEED WHILE ACTIVE
			while (device.isActive()) {
				// Nothing breaks out of this loop, so apart from the device going inactive it ends
				// only through an interrupted sleep or a thrown error; samples come every
				// finalPollMs (120000 ms).
				if (!owner.shared.getConnection().isCaptivePortal()) {
					Long speedAmbient = owner.measureAmbient();
					owner.lastResult = (Math.abs(owner.lastResult) > speedAmbient) ? owner.lastResult : -speedAmbient;
					owner.shared.refreshStatus();
					WifiEventDispatcher.dispatchCapacityMeasured(owner.lastResult);
					sleep(owner.finalPollMs);
				} else {
					Log.debug("Waiting for captive portal to be signed in");
					sleep(owner.portalPollMs); 
				}
			}

		}
		catch (InterruptedException e) { }
		catch (Throwable t) {	Log.error(t); }
		finally {
			// Clears state under the shared lock so beginCheck sees no running check, unless a
			// replacement check has already taken over.
			synchronized(SpeedTester.lock){
				if (owner.checkThread == this) {
					owner.checkThread = null;
					owner.checking = false;
				}
			}
			Log.debug("End speed check thread");
			Log.threadEnd();
		}

	}

}
