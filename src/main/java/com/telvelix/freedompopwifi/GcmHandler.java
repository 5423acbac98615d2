package com.telvelix.freedompopwifi;

import android.content.Intent;

/**
 * Handle GCM interfaces.
 */
public class GcmHandler {
	/**
	 * Cached application context.
	 */
	private AppContext app = null;
	
	private String senderId = "";
	
	/**
	 * Construct a new instance.
	 * @param context Application context.
	 */
	public GcmHandler(AppContext context) {
		try {
			this.app = context;
		}catch (Exception ex) {
			Log.error(ex);
		}
	}
	
	/**
	 * Ignored; the SenderId is not stored.
	 * @param id SenderId value.
	 */
	public void setSenderId(String id) {
	}

	/**
	 * Get the ID from the GCM service.
	 */
	public String getSenderId() {
		// Returns the device id held by GCMIntentService; setSenderId has no effect on it.
		return GCMIntentService.getRegistrationId();
	}

	/**
	 * Register with GCM.
	 */
	public void register(AppContext context) {
		GCMIntentService.register(context);
	}

	/**
	 * Handle an incoming message from GCM.
	 * @param intent Intent received from GCM
	 */
	public Boolean handleGcmIntent(Intent intent) {
		Boolean result = false;

		if (intent != null){
			try {
				// A null action or null extras throws NullPointerException, which is caught and
				// logged below.
				if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")){
					String from = intent.getExtras().getString("from");
					
					// Dispatch all messages from the expected sender
					if (from.equals("YOUR_GCM_SENDER_ID")) {
						result = true;
						Log.debug("APP GCM message received, checking with server");
						
						// Launch our service
						WifiEventDispatcher.dispatchGcmMessage();
						// The pending flag is set whether or not the service is already running.
						this.app.getServer().contactServer(false);
						if (!BxService.isServiceRunning(this.app.getContext())) {
							Log.debug("Start service from GCM");
							BxService.startService(this.app.getContext());
							if (this.app.getFeatures().shouldDisableReceiver()) {
								BxReceiver.disable();
							}
						}
						
						// This broadcast is sent whether or not the service was started above.
						Intent msg = new Intent("com.bandwidthx.ACTION_RECEIVED");
						msg.putExtra("FROM", ForegroundApp.getPackageName());
						msg.putExtra("VERSION", AppInfo.getVersion());
						this.app.getContext().sendBroadcast(msg);
						
						Log.debug("GCM message processed");
					}
					else
					{
						Log.debug("GCM message is not from Examplesoft: " + intent.getExtras().getString("from"));
					}

				}
			} 
			catch (Exception ex) {
				Log.error(ex);
			}
		}
		
		return result;
	}
}
