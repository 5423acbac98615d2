package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client's push receiver: a push broadcast (ACTION_RECEIVE or
 * ACTION_REGISTRATION) is handed on, as it came, to the app's push service
 * (<package>.GCMIntentService).
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, GCMRegistrar.serviceClassName(context));
        context.startService(service);
    }
}
