package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics library (not served): a plain stand-in that hands out trackers which
 * send nothing.
 */
public class GoogleAnalytics {

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
