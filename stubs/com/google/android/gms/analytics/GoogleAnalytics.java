/*
 * Stand-in for Google Analytics' GoogleAnalytics (play-services-analytics-impl), which no
 * registry serves: one instance per process that makes Trackers from a tracker XML config. The
 * trackers keep the hits they are sent; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * configResId is an XML resource in the format of the real SDK's tracker config
     * (string ga_trackingId).
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(context, configResId);
    }
}
