package com.google.android.gms.d;

/**
 * Stand-in for the Play services detected activity, under the names the app calls: a() is the
 * activity type (one of the constants below), b() the confidence in percent.
 */
public class g {

    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;

    private final int type;
    private final int confidence;

    public g(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int a() {
        return type;
    }

    public int b() {
        return confidence;
    }
}
