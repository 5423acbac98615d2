package com.telvelix.freedompopwifi;

/**
 * Runs doWork periodically while sleep is enabled, and revives the work thread after each wait.
 */
class BxService$SleepThread extends Thread {

	final BxService service;

	BxService$SleepThread(BxService service) {
		this.service = service;
	}

	@Override
	public void run() {

		Log.setTag("Sleep");
		Log.debug("Start sleep thread");

		try {

			// Waits 5 s before the first run.
			sleep(5000L);

			while (true) {

				if (BxService._manager.getAppState()
						.isSleepEnabled()) {

					if (!BxService.isWorkSuspended()) {

						Long ticks = Clock.now();

						service.doWork();

						Log.debug("Sleep thread "
								+ Long.toString(Clock.now() - ticks)
								+ " ms ");

					} else {

						Log.debug("Sleep suspended "
								+ Long.toString(BxService.getWorkSuspension()) + " ms");
					}
				}

				// Wait is 30 s when option 78 is enabled. Otherwise it is the wifi interval while
				// wifi is connected or connecting. Otherwise it is option 17 when on mobile and
				// shorter than the mobile interval, else the mobile interval.
				if (BxService._manager.getFeatures()
						.isEnabled(Integer.valueOf(78))) {
					sleep(30000L);

				} else if (BxService._manager.getWifiHelper()
						.isNetworkConnected()
						|| BxService._manager.getWifiHelper()
								.isConnected()) {
					sleep(service._sleepWifiInterval);

				} else {

					if (BxService._manager.getConnection()
							.isMobileConnected()
							&& (BxService._manager.getFeatures()
									.getLong(Integer.valueOf(17)) < service._sleepMobileInterval)) {
						sleep(BxService._manager.getFeatures()
								.getLong(Integer.valueOf(17)));
					} else {
						sleep(service._sleepMobileInterval);
					}
				}

				BxService.restartWork();
			}

		} catch (InterruptedException e) {

		} catch (Throwable e) {
			Log.error(e);
		}

		try {
			// Clears the field only while it still points to this thread, so a newer sleep thread
			// is kept.
			if (service._sleepThread != null
					&& service._sleepThread.getId() == getId()) {
				service._sleepThread = null;
			}
		} catch (Throwable e) {
		}

		Log.debug("End sleep thread");
		Log.flush();
	}
}
