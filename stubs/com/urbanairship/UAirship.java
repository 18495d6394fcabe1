/*
 * Stand-in for the Urban Airship SDK's UAirship, which no registry serves: a plain push service.
 * takeOff keeps the application context and options and creates the PushManager and the
 * UALocationManager; nothing is registered with or sent to any server.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.urbanairship.location.UALocationManager;
import com.urbanairship.push.PushManager;

public class UAirship {

    private static final String TAG = "UAirship";

    private static UAirship sharedAirship;

    private final Context applicationContext;
    private final AirshipConfigOptions airshipConfigOptions;
    private final PushManager pushManager = new PushManager();
    private final UALocationManager locationManager = new UALocationManager();

    private UAirship(Context applicationContext, AirshipConfigOptions options) {
        this.applicationContext = applicationContext;
        this.airshipConfigOptions = options;
    }

    /**
     * Like the real SDK, only the first call takes off; later calls are logged and ignored.
     */
    public static synchronized void takeOff(Application application, AirshipConfigOptions options) {
        if (sharedAirship != null) {
            Log.e(TAG, "You can only call takeOff() once.");
            return;
        }
        if (options == null) {
            options = AirshipConfigOptions.loadDefaultOptions(application);
        }
        sharedAirship = new UAirship(application.getApplicationContext(), options);
    }

    /**
     * The real SDK's teardown; drops the instance so that takeOff can run again (tests use it to
     * start each case from a fresh process state).
     */
    public static synchronized void land() {
        sharedAirship = null;
    }

    public static synchronized UAirship shared() {
        if (sharedAirship == null) {
            throw new IllegalStateException("Take off must be called before shared()");
        }
        return sharedAirship;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return airshipConfigOptions;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public UALocationManager getLocationManager() {
        return locationManager;
    }
}
