/*
 * Registers the device with Google Cloud Messaging and keeps its registration id in the settings
 * key "GCMDeviceId" and in a static field read by getRegistrationId. register caches the
 * AppContext and the stored id, and requests registration only when GCMRegistrar holds no id. The
 * library callbacks first call ensureManager, because they may run before register. onRegistered
 * and onUnregistered then save the new id or an empty one, and onMessage passes the intent to the
 * app's message handler.
 */
package com.telvelix.freedompopwifi;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {

	private static AppContext manager = null;
	private static String deviceId = "";

	public static void register(AppContext manager) {

		try {
			
			GCMIntentService.manager = manager;
			// The cached id is loaded before registering, so getRegistrationId returns a value even if
			// registration never completes.
			GCMIntentService.deviceId = manager.getSettings().getString("GCMDeviceId", GCMIntentService.deviceId);
			
			// checkDevice and checkManifest throw when the device lacks GCM support or the
			// manifest is incomplete; the catch below logs this at debug level, so registration
			// simply does not happen.
			GCMRegistrar.checkDevice(AppContext.getContext());
			GCMRegistrar.checkManifest(AppContext.getContext());

			// When an id is already stored, no request is made and deviceId keeps the value loaded
			// from settings.
			if (GCMRegistrar.getRegistrationId(AppContext.getContext()).equals("")) { //$NON-NLS-1$

				Log.debug("GCM registering");
				GCMRegistrar.register(AppContext.getContext(), "YOUR_GCM_SENDER_ID");

			} else {
				Log.debug("GCM already registered");
			}
			
		} catch (Exception e) {

			Log.debug("Unable to register GCM: " + e.toString()); //$NON-NLS-1$
		}
	}
	
	public GCMIntentService() {
		
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {

		try {

			ensureManager(context);

			GCMIntentService.deviceId = registrationId;
			
			GCMIntentService.manager.getSettings().putString("GCMDeviceId", GCMIntentService.deviceId);
			GCMIntentService.manager.getSettings().save();

			Log.debug("GCM device registered: " + GCMIntentService.deviceId);
			// Listeners are told only after the id has been saved, so they can read it through
			// getRegistrationId.
			WifiEventDispatcher.dispatchGcmRegistered();

		} catch (Throwable e) {
			
			Log.error(e);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {

		try {
			
			ensureManager(context);
			
			// An empty id is stored, so getRegistrationId returns "" after unregistering.
			GCMIntentService.deviceId = "";
			
			GCMIntentService.manager.getSettings().putString("GCMDeviceId", GCMIntentService.deviceId);
			GCMIntentService.manager.getSettings().save();

			Log.debug("GCM device unregistered: " + GCMIntentService.deviceId);

		} catch (Throwable e) {
			Log.error(e);
		}

	}

	@Override
	protected void onMessage(Context context, Intent intent) {

		try {
			
			ensureManager(context);

			Log.debug("GCM received message: " + (intent != null ? intent.getAction() : "no intent")); //$NON-NLS-1$
			manager.getMessages().handleGcmIntent(intent);

		} catch (Throwable e) {
			Log.error(e);
		}

	}

	@Override
	protected void onDeletedMessages(Context context, int total) {

		try {
			
			ensureManager(context);

			Log.debug("GCM received deleted messages notification: " + Integer.toString(total)); //$NON-NLS-1$

		} catch (Throwable e) {
			Log.error(e);
		}

	}

	@Override
	public void onError(Context context, String errorId) {

		try {
			
			ensureManager(context);

			Log.debug("GCM received error: " + errorId); //$NON-NLS-1$

		} catch (Throwable e) {
			Log.error(e);
		}

	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {

		try {
			
			ensureManager(context);

			Log.debug("GCM received recoverable error: " + errorId); //$NON-NLS-1$

		} catch (Throwable e) {
			Log.error(e);
		}

		// Returning the base class result keeps the library's default retry decision.
		return super.onRecoverableError(context, errorId);
	}
	
	/**
	 * If getInstance fails, the exception is swallowed and manager stays null; the caller's next
	 * use of it then throws, and its own catch logs that.
	 */
	private void ensureManager(Context context) {

		try {
		
			if (manager == null) {
	
				GCMIntentService.manager = AppContext.getInstance(context);
				GCMIntentService.deviceId = manager.getSettings().getString("GCMDeviceId", GCMIntentService.deviceId);
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Returns "" until an id has been loaded from settings or received in onRegistered.
	 */
	public static String getRegistrationId() {
		return deviceId;
	}

}
