package com.telvelix.freedompopwifi;

class BxService$WorkThread extends Thread {

	final BxService service;

	BxService$WorkThread(BxService service) {
		this.service = service;
	}

	@Override
	public void run() {

		Log.setTag("Work");
		Log.debug("Start work thread");

		try {

			// Waits 5 s before the first run.
			sleep(5000L);

			BxApproval.ConnectedState connected = BxService._manager.getConnection().getConnectedState();
			// Keeps looping while the connection is scanning, connecting, verifying or testing
			// quality, even after work is disabled.
			while (BxService._manager.getAppState().isWorkEnabled() || 
				connected == BxApproval.ConnectedState.SCANNING ||
				connected == BxApproval.ConnectedState.CONNECTING ||
				connected == BxApproval.ConnectedState.VERIFYING ||
				connected == BxApproval.ConnectedState.TESTING_QUALITY){

				// While suspended, the loop waits the minimum interval and checks again.
				Long delay = service._workMinForegroundInterval;

				if (!BxService.isWorkSuspended()) {

					Long ticks = Clock.now();

					service.doWork();

					// Delay is five times the run time, held between 1 s and 5 s. A 300 ms run
					// gives 1500, 100 ms gives 1000, 2000 ms gives 5000.
					delay = Math.min(service._workMaxForegroundInterval,
							Math.max(service._workMinForegroundInterval,
									5 * (Clock.now() - ticks)));

					if (BxService._manager.getAppState().isInBackground()) {
						if (BxService._manager.getWifiHelper().isNetworkConnected()
								|| BxService._manager.getWifiHelper().isConnected()) {
							delay = service._workBackgroundWifiInterval;
						} else {
							delay = service._workBackgroundMobileInterval;
						}
					}

					// Later rules override earlier ones: the background interval first, then 30 s
					// for option 78, then 1 s when a notification is urgent.
					if (BxService._manager.getFeatures().isEnabled(
							Integer.valueOf(78))) {
						delay = 30000L;
					}

					if (BxService._manager.getNotifications().isUrgent()) {
						delay = 1000L;
					}

					Log.debug("Work thread "
							+ Long.toString(Clock.now() - ticks) + " ms"
							+ " (next in " + delay + " ms)");

				} else {

					Log.debug("Work suspended "
							+ Long.toString(BxService.getWorkSuspension()) + " ms");
				}

				sleep(delay);

				try {
					// If another thread now holds the field, this one ends, so only one work loop
					// runs.
					if (service._workThread != null) {
						if (service._workThread.getId() != getId()) {
							Log.debug("Work replaced");

							break;
						}
					}
				} catch (Throwable e) {
				}

				connected = BxService._manager.getConnection().getConnectedState();

			}

		} catch (InterruptedException e) {

		} catch (Throwable e) {
			Log.error(e);
		}

		try {

			// Clears the field only while it still points to this thread.
			if (service._workThread != null) {
				if (service._workThread.getId() == getId()) {
					service._workThread = null;
				}
			}

		} catch (Throwable e) {
		}

		Log.debug("End work thread");
		Log.flush();
	}
}
