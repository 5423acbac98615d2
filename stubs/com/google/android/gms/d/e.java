package com.google.android.gms.d;

import android.content.Intent;

/**
 * Stand-in for the Play services activity recognition result, under the names the app calls:
 * a(Intent) says whether the intent holds a result, b(Intent) takes it out (null if none), and
 * a() gives its most probable activity. Play services can't be had here, so the result is read
 * from the intent's extras EXTRA_TYPE (a g constant) and EXTRA_CONFIDENCE (percent, 0 if absent),
 * which a test or the host puts there.
 */
public class e {

    public static final String EXTRA_TYPE = "com.google.android.gms.d.activity_type";
    public static final String EXTRA_CONFIDENCE = "com.google.android.gms.d.activity_confidence";

    private final g mostProbable;

    private e(g mostProbable) {
        this.mostProbable = mostProbable;
    }

    public static boolean a(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPE);
    }

    public static e b(Intent intent) {
        if (!a(intent)) {
            return null;
        }
        return new e(new g(intent.getIntExtra(EXTRA_TYPE, g.UNKNOWN), intent.getIntExtra(EXTRA_CONFIDENCE, 0)));
    }

    public g a() {
        return mostProbable;
    }
}
