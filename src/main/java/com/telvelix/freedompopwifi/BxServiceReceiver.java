/*
 * Turns broadcasts whose action ends in START_SERVICE or STOP_SERVICE into service control. Start
 * enables the service flag, clears the timer suspension and starts the service if it is not
 * running. Stop disables the flag, suspends work, may disconnect wifi and stops the service.
 */
package com.telvelix.freedompopwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BxServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		try {

			Log.setTag("UI");

			AppContext manager = BxReceiver.getManager(context, intent);
			
			if (manager != null) {

				if (intent != null && intent.getAction() != null) {

					if (intent.getAction()
							.endsWith("START_SERVICE")) {

						Log.debug("INTENT: Start service received in " 
							+ AppInfo.getProcessName());

						if (!manager.isServiceEnabled()){
							manager.setServiceEnabled(true);
						}
						
						manager.getTimers().clearSuspension();

						try {

							if (!BxService.isServiceRunning(context)) {
								Log.debug("Start service from Receiver.onReceive");

								BxService.startService(context);
							}
						} catch (Throwable e) {
							Log.error(e, false);
						}

					} else if (intent.getAction().endsWith(
							"STOP_SERVICE")) {

						Log.debug("INTENT: Stop service received in " 
							+ AppInfo.getProcessName());

						if (manager.isServiceEnabled()){
							manager.setServiceEnabled(false);
						}
						
						// A deadline of Long.MAX_VALUE keeps work suspended until a start
						// broadcast or resumeWork clears it.
						manager.getTimers().suspendUntil(Long.MAX_VALUE, 0);

						try {

							if (manager.getWifiHelper().isConnected()) {

								AddressRecord record = manager.getAddressTable().getCurrentArea();
								
								// A disconnect happens only when wifi is connected and the current
								// area record is marked editable by default.
								if ((record != null) && (record.editable == PreapprovedDao.EDITABLE_DEFAULT)) {
									manager.getConnection().disconnect(18010, 2L);			
								}
							}
							
							if (BxService.isServiceRunning(context)) {
								Log.debug("Stop service from Receiver.onReceive");

								BxService.stopService(context);
							}

						} catch (Throwable e) {
							Log.error(e, false);
						}
					}
				}
			}

		} catch (Throwable e) {
			Log.error(e, false);
		}
	}
}
