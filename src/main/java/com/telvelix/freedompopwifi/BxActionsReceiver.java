/*
 * Reacts to broadcasts whose action ends in "ACTION_RECEIVED" by having the manager found for the
 * intent contact its server, but only when the FROM extra names a package other than this app's
 * own. Broadcasts from this app are just logged. Every error, including a missing manager, ends in
 * logging and is never rethrown.
 */
package com.telvelix.freedompopwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BxActionsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.setTag("UI");
            // A null manager means there is nothing to notify, so the broadcast is ignored.
            AppContext manager = BxReceiver.getManager(context, intent);
            if (manager != null) {

                // validate
                if (intent != null && intent.getAction() != null && intent.getAction().endsWith("ACTION_RECEIVED")) {
                    String version = intent.getStringExtra("VERSION");
                    if (version == null) version = "";

                    String from = intent.getStringExtra("FROM");
                    // A missing FROM becomes "NA", which never matches the package name, so a
                    // sender-less broadcast is treated as inbound from another app.
                    if (from == null) from = "NA";

                    if (from.length() > 0 && version.length() > 0) {
                    }

                    // INBOUND
                    both:
                    {

                        // CHECK
                        if (!from.equals(ForegroundApp.getPackageName())) {

                            Log.info("INTENT: Action received in " + ForegroundApp.getPackageName() + " from " + from);

                            // The argument true is passed on every inbound broadcast.
                            manager.getServer().contactServer(true);

                            break both;

                        } else {
                            Log.info("INTENT: Action from self");
                        }

                    }

                }

            }

        } catch (Throwable e) {
            Log.error(e, false);
        }

    }

}
