package com.google.android.gms.location;

import android.content.Intent;

/**
 * Stand-in for the Play services activity recognition result: hasResult(Intent) says whether the
 * intent holds a result, extractResult(Intent) takes it out (null if none), and
 * getMostProbableActivity() gives its most probable activity. Play services can't be had here, so
 * the result is read from the intent's extras EXTRA_TYPE (a DetectedActivity constant) and
 * EXTRA_CONFIDENCE (percent, 0 if absent), which a test or the host puts there.
 */
public class ActivityRecognitionResult {

    public static final String EXTRA_TYPE = "com.google.android.gms.location.activity_type";
    public static final String EXTRA_CONFIDENCE = "com.google.android.gms.location.activity_confidence";

    private final DetectedActivity mostProbable;

    private ActivityRecognitionResult(DetectedActivity mostProbable) {
        this.mostProbable = mostProbable;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPE);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        return new ActivityRecognitionResult(new DetectedActivity(intent.getIntExtra(EXTRA_TYPE, DetectedActivity.UNKNOWN), intent.getIntExtra(EXTRA_CONFIDENCE, 0)));
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbable;
    }
}
