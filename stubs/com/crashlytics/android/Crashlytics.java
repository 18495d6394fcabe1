/*
 * Stand-in for the Crashlytics SDK, which no registry serves: crash reporting kept plain here,
 * Crashlytics.log(priority, tag, msg) writes the line to android.util.Log and sends nothing.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }

    /**
     * As in the real SDK, a null tag or message is written as "null".
     */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, String.valueOf(tag), String.valueOf(msg));
    }
}
