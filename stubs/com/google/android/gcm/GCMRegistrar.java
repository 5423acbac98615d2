package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * Stand-in for the GCM client's registrar. Google's push service can't be had here, so register()
 * makes the registration id itself and delivers it at once to the app's push service
 * (<package>.GCMIntentService, a GCMBaseIntentService) as a registration intent; the base class
 * stores it (getRegistrationId) and calls onRegistered.
 */
public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String KEY_REGISTRATION_ID = "regId";

    private GCMRegistrar() {
    }

    /** The stand-in push service runs inside the app, so every device can use it. */
    public static void checkDevice(Context context) {
    }

    /** Throws IllegalStateException when the manifest does not declare the app's push service. */
    public static void checkManifest(Context context) {
        try {
            context.getPackageManager().getServiceInfo(new ComponentName(context, serviceClassName(context)), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Service not declared in the manifest: " + serviceClassName(context));
        }
    }

    /** The stored registration id, "" while not registered. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setClassName(context, serviceClassName(context));
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        context.startService(intent);
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
    }

    static String serviceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
