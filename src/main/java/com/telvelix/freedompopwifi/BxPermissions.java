/*
 * Requests the location and phone-state runtime permissions on Android 6.0 (API 23) and later, and
 * shows or clears a status-bar notification with id 18040 that opens this activity.
 * checkPermissions posts the notification while permissions are missing and feature 116 is
 * enabled, and cancels it otherwise. requestPermissions runs at most once per interval, shows a
 * rationale dialog and, on Continue, asks the system for the missing permissions. It also starts
 * dismissNotification, a 3000 ms poll that cancels the notification once nothing is missing. All
 * state lives in static fields shared by every caller, and the user-facing texts come from config
 * keys with built-in defaults.
 */
package com.telvelix.freedompopwifi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

public class BxPermissions extends Activity
{
	/**
	 * Bound to the main looper, so the dismiss poll always runs on the UI thread, whatever thread
	 * started it.
	 */
	static Handler _handler = new Handler(Looper.getMainLooper());
	/**
	 * Set once any request gets past the throttle, even below API 23 or when nothing was missing;
	 * it is never reset.
	 */
	private static Boolean _permissionsRequested = false;
	/**
	 * Clock.now() value of the last request that passed the throttle; with the 60000 interval, a
	 * call made at 150000 after one at 100000 returns early, because 100000 >= 150000 - 60000.
	 */
	private static Long _requestTicks = 0L;
	private static Long _requestInterval = 60000L;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try {
			super.onCreate(savedInstanceState);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Clearing the throttle means opening the activity, for example from the notification,
			// always prompts.
			_requestTicks = 0L;
			// finish is true, so this activity closes after the system request, or at once when
			// nothing is missing.
			requestPermissions(this, true);			
		} catch (Throwable e) {
			Log.error(e);
		}
	}
	
	/**
	 * True once any requestPermissions call has got past the throttle.
	 */
	public static Boolean haveRequestedPermissions() {
	    return _permissionsRequested;
	}

	static Context _dismissNotificationContext = null;
	/**
	 * Start time of the current dismiss poll; the poll keeps rescheduling only until this is
	 * _dismissNotificationDuration (180000) old.
	 */
	static Long _dismissNotificationTicks = 0L;
	static Long _dismissNotificationDuration = 180000L;
	/**
	 * Null until the manifest has been read successfully; after that the answer is cached for the
	 * life of the process.
	 */
	private static Boolean _needsFineLocation = null;

	public static void requestPermissions(Activity activity) {
	    // Passes finish as false, so the caller's activity stays open after the request.
	    requestPermissions(activity, false);
	}
	
	private static void requestPermissions(final Activity activity, final Boolean finish)
    {
        try
        {
            // THROTTLE REPEATED REQUESTS
            if (_requestTicks >= Clock.now() - _requestInterval) return;
            _requestTicks = Clock.now();
            _permissionsRequested = true;

            // Below API 23 permissions are granted at install time, so there is nothing to ask
            // for.
            if (Build.VERSION.SDK_INT < 23) return;

            // Clears the notification before prompting, so it does not sit next to the dialog that
            // serves the same purpose.
            cancelNotification();

            // REVIEW
            final ArrayList<String> neededPermissions = BxPermissions.getNeededPermissions(activity);

            // REQUEST IF NOT FOUND
            if (neededPermissions.size() > 0)
            {
                // PROMPT WITH REASON
                Log.info("Request permissions");
                String appLabel = "The Wi-Fi utility";
                try {
                    // A failure in this call skips the label lookup and keeps the default label.
                    ForegroundApp.getPackageName();
                    appLabel = ForegroundApp.getAppLabel(ForegroundApp.getPackageName());
                } catch (Exception e) { }
                String title = "Permission Needed";
                try {
                    title = AppContext.getInstance().getConfig().get("bx_permissions_title", title);
                } catch (Exception e) { }
                String rationale = appLabel + "" +
                        " needs access to your location and phone identity in order to automatically connect you to premium and public hotspots and save your data plan.\r\n\r\nPlease ALLOW the following permissions...";
                try {
                    // A config value replaces the whole rationale, including the app label built
                    // above.
                    rationale = AppContext.getInstance().getConfig().get("bx_permissions_rationale", rationale);
                } catch (Exception e) { }

                // SHOW
                try {

                    // MESSAGE
                    showMessage(activity, title, rationale,
                            new DialogInterface.OnClickListener() {
                                // Starts the dismiss poll before asking the system, so the
                                // notification is cleared within about 3000 ms once the user
                                // grants everything. Request code 0 is used.
                                public void onClick(DialogInterface dialog, int which) {
                                    try
                                    {
                                        // dismiss notification
                                        dismissNotification(activity);

                                        // request the permission
                                        activity.requestPermissions(neededPermissions.toArray(new String[neededPermissions.size()]), 0);

                                        // finish if requested
                                        if (finish) activity.finish();

                                    } catch (Throwable e) {
                                        Log.error(e);
                                    }
                                }
                            }
                            , null
                    );

                } catch (WindowManager.BadTokenException e) {
                    // NO WINDOW FOR THE DIALOG, REQUEST DIRECTLY
                    dismissNotification(activity);
                    activity.requestPermissions(neededPermissions.toArray(new String[neededPermissions.size()]), 0);
                    if (finish) activity.finish();
                } catch (Exception e) {
                    Log.error(e);
                }
            } else {
                // Nothing is missing, so an activity opened only for this purpose closes straight
                // away.
                if (finish) activity.finish();
            }

        } catch (Exception e) {
            Log.error(e);
        }
    }

	/**
	 * Button texts can be overridden from config. An empty title leaves the dialog without a
	 * title, and a null cancel listener leaves out the negative button. Passing null for cancel is
	 * what requestPermissions does, so the dialog offers only Continue, and dismissing it with
	 * Back requests nothing.
	 */
	private static void showMessage(final Activity activity, final String title, String message, DialogInterface.OnClickListener response, DialogInterface.OnClickListener cancel) 
	{		
		String okText = "Continue";
        try {	
        	okText = AppContext.getInstance().getConfig().get("bx_permissions_rationale_ok", okText);
        } catch (Exception e) { }
        String cancelText = "Cancel";
        try {	
        	cancelText = AppContext.getInstance().getConfig().get("bx_permissions_rationale_cancel", cancelText);
        } catch (Exception e) { }
        
        Integer style = 5;
        // The theme is always used when called from requestPermissions, which returns early below
        // API 23.
        if (Build.VERSION.SDK_INT >= 23) style = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, style)
                .setMessage(message)
                .setPositiveButton(okText, response);
        if (title.length() > 0) builder.setTitle(title);
        if (cancel != null) builder.setNegativeButton(cancelText, cancel);
        builder.create().show();	
	}
    
	/**
	 * Also true below API 23, where the needed list is always empty.
	 */
	public static Boolean hasPermissions(Context context) {
        return (getNeededPermissions(context).size() == 0);
    }
	
	/**
	 * Reads the permissions that ForegroundApp's package requests in its manifest and reports
	 * whether any entry contains the fine-location name. If the lookup throws, the cache stays
	 * null, this call returns false and the next call tries again.
	 */
	private static Boolean needsFineLocation(Context context)
{
	    if (_needsFineLocation == null) {
	        try {
	            PackageInfo pinfo = context.getPackageManager().getPackageInfo(
	                    ForegroundApp.getPackageName(),
	                    PackageManager.GET_PERMISSIONS);
	            if (pinfo != null) {
	                String[] permissions = pinfo.requestedPermissions;
	                for (String p : permissions) {
	                    if (p.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
	                        _needsFineLocation = true;
	                        break;
	                    }
	                }
	            }
                // DEFAULT
	            if (_needsFineLocation == null) _needsFineLocation = false;
	        }
	        catch (Exception e) {
	            Log.error(e);
	        }
	    }
        if (_needsFineLocation != null) return _needsFineLocation;
	    return false;
}
	
	/**
	 * Builds the list in the order fine, coarse, phone, holding only the permissions that are not
	 * granted yet. Fine location is checked only when the manifest asks for it. The list is empty
	 * below API 23.
	 */
	static ArrayList getNeededPermissions(Context context)
	{	
		ArrayList<String> neededPermissions = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= 23) {

            // FINE
            if (needsFineLocation(context)) {
                if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    neededPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
            
            // COARSE
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                neededPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            
            // PHONE
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                neededPermissions.add(Manifest.permission.READ_PHONE_STATE);
            }

        }
        return neededPermissions;
	}
	
	private static ArrayList getRationalePermissions(Activity activity)
	{	
		final ArrayList<String> neededPermissions = new ArrayList<String>();
		if (Build.VERSION.SDK_INT >= 23) {

            // FINE
            if (needsFineLocation(activity)) {
                if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) neededPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }

            // COARSE
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) neededPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            // PHONE
            if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                if (activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) neededPermissions.add(Manifest.permission.READ_PHONE_STATE);
            }

        }
		
		return neededPermissions;
	}

	/**
	 * Below API 23 it does nothing. Otherwise it posts the notification when something is missing
	 * and feature 116 is enabled, and cancels it in every other case. If AppContext.getInstance()
	 * is null, the exception is logged and the notification is left as it was.
	 */
	public static void checkPermissions(Context context)
	{
	    try {
	        if (Build.VERSION.SDK_INT >= 23) {
                ArrayList permissions = getNeededPermissions(context);
	            if (permissions.size() > 0 && AppContext.getInstance().getFeatures().isEnabled(116)) {
	                notifyPermissions(context, permissions);
                } else {
	                cancelNotification();
                }
	        }
	    } catch (Exception e) {
	        Log.error(e);
	    }
	}
	
	/**
	 * Uses the global application context, so it needs no caller context. The id 18040 is the same
	 * one notifyPermissions posts under.
	 */
	static void cancelNotification()
	{
	    try {												
	    	NotificationManager manager = (NotificationManager)AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	    	manager.cancel(18040);		    	

		} catch (Exception e) {
            Log.error(e);
		}
	}
	
	/**
	 * Restarts a 3000 ms poll; repeated calls replace the pending run instead of stacking. The
	 * application context is kept in a static for the poll, so no finished activity is held.
	 */
	static void dismissNotification(Context context)
	{
	    _dismissNotificationContext = context.getApplicationContext();	
		// Marks the start of the 180000 window inside which the poll keeps rescheduling itself.
		_dismissNotificationTicks = Clock.now();
		_handler.removeCallbacks(dismissNotification);
		_handler.postDelayed(dismissNotification, 3000);					     
	}
	
	/**
	 * Each run checks whether the window is still open. While permissions are still missing and
	 * feature 116 is enabled, it reschedules itself 3000 ms later; as soon as either condition
	 * fails, it cancels the notification. Once the window has passed, for example when now is more
	 * than 180000 after the start, it stops without cancelling, so the notification stays.
	 */
	static Runnable dismissNotification = new Runnable() {	
		@Override
		public void run() {
			try
			{
			    Log.info("Check permissions notification");
			    
				// CHECK
				if (_dismissNotificationTicks > Clock.now() - _dismissNotificationDuration) {
					
				    if (getNeededPermissions(_dismissNotificationContext).size() > 0 && AppContext.getInstance().getFeatures().isEnabled(116)) {
				        _handler.removeCallbacks(dismissNotification);
					    _handler.postDelayed(dismissNotification, 3000);
				    } else {
				        Log.info("Dismiss permissions notification");
				        cancelNotification();
				    }
				    				    
				}
				
			} catch (Throwable e) { }
		}
	};
	
    /**
     * Builds the notification with a config title, body and icon and posts it under id 18040, so a
     * repeat call replaces the existing notification rather than adding one. Tapping it opens
     * BxPermissions, and auto-cancel removes it.
     */
    private static void notifyPermissions(Context context, ArrayList permissions)
    {
            try {

            	Log.info("Notify permissions");
            	
                NotificationManager manager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);                                           
                
                String appLabel = "The Wi-Fi utility"; 
                try {
                    ForegroundApp.getPackageName();
                    appLabel = ForegroundApp.getAppLabel(ForegroundApp.getPackageName());
                } catch (Exception e) { }
                String contentText = appLabel + "" +
                    " needs access to your location and phone identity in order to automatically connect you to premium and public hotspots and save your data plan.";
                String contentTitle = "Permission Needed";
                try {
                    contentTitle = AppContext.getInstance().getConfig().get("bx_permissions_title", contentTitle);
                } catch (Exception e) { }
                try {
	            	contentText = AppContext.getInstance().getConfig().get("bx_permissions_ticker", contentText);
		        } catch (Exception e) { }            	           
	            
			    // ICON
	            Integer icon = 0;
	            try {
	            	icon = AppContext.getInstance().getConfig().getInt("bx_permissions_icon");
	            } catch (Exception e) { }
	            // A missing or zero config icon falls back to the platform alert icon.
	            if (icon == 0) icon = android.R.drawable.ic_dialog_alert;
			    
			    Intent notificationIntent = new Intent(context, BxPermissions.class);
			    // The same request code and intent are used every time, so each post reuses one
			    // PendingIntent.
			    PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
	            
	            Notification notification;
	            if (Build.VERSION.SDK_INT >= 16) {
	                Notification.Builder notificationBuilder = new Notification.Builder(context)
	                    .setContentIntent(pendingIntent)
	                    .setSmallIcon(icon)
	                    .setWhen(System.currentTimeMillis())
	                    .setAutoCancel(true)
	                    .setOngoing(false);
	                // Big-text style lets the full, long body show when the notification is
	                // expanded instead of being cut to one line.
	                Notification.Style style = new Notification.BigTextStyle().bigText(contentText);
	                notificationBuilder.setStyle(style);
	                notificationBuilder.setTicker(contentText);
	                notificationBuilder.setContentTitle(contentTitle);
	                notificationBuilder.setContentText(contentText);
	                notification = notificationBuilder.build();
	                           
	            } else if (Build.VERSION.SDK_INT >= 11) {
	                Notification.Builder notificationBuilder = new Notification.Builder(context)
	                    .setContentIntent(pendingIntent)
	                    .setSmallIcon(icon)
	                    .setWhen(System.currentTimeMillis())
	                    .setAutoCancel(true)
	                    .setOngoing(false);
	                notificationBuilder.setTicker(contentText);
	                notificationBuilder.setContentTitle(contentTitle);
	                notificationBuilder.setContentText(contentText);
	                notification = notificationBuilder.build();               
	                
	            } else {	   
	                notification = new Notification(icon, contentText, System.currentTimeMillis());
	                notification.flags |= Notification.FLAG_AUTO_CANCEL;	                                
	                LegacyNotification.showLegacyNotification(notification, context, contentTitle, contentText, pendingIntent);	            
	            }
	            // Same id as cancelNotification, so that method clears whatever was posted here.
	            manager.notify(18040, notification);
            } catch (Exception e) {
                Log.error(e, false);
            }
	    }
}
