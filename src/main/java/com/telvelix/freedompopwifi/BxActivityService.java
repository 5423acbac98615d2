/*
 * Handles activity-recognition updates from Google Play services on the IntentService worker
 * thread. For intents with action "recognition.updated.action" that carry a result, it passes the
 * most probable activity's type and confidence to the activity listener held by the app context.
 * The log is flushed after each intent.
 */
package com.telvelix.freedompopwifi;

import android.app.IntentService;
import android.content.Intent;

public class BxActivityService extends IntentService {

    public BxActivityService() {
        // The name is given to the IntentService worker thread.
        super("BxActivityService");
    }

    private final String INTENT_ACTION_RECOGNITION_CHANGE = "recognition.updated.action";

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Log.setTag("Activity");

            if (INTENT_ACTION_RECOGNITION_CHANGE.equals(intent.getAction())) {

                if (com.google.android.gms.location.ActivityRecognitionResult.hasResult(intent)) {
                    com.google.android.gms.location.ActivityRecognitionResult activityResult = com.google.android.gms.location.ActivityRecognitionResult.extractResult(intent);
                    if (activityResult != null) {
                        com.google.android.gms.location.DetectedActivity gActivity = activityResult.getMostProbableActivity();
                        // The app context and its listener are both null-checked, so an update
                        // that arrives before either exists is dropped silently.
                        if (gActivity != null && AppContext.getInstance() != null && AppContext.getInstance().getActivityListener() != null) {
                            AppContext.getInstance().getActivityListener().onActivityUpdate(gActivity.getType(), gActivity.getConfidence());
                        }
                    }
                }

            }

            // Reached only when no exception was thrown; on failure the catch logs the error
            // instead.
            Log.flush();

        } catch (Throwable e) {
            Log.error(e, false);
        }

    }

}
