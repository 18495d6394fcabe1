/*
 * Application subclass that runs once per process start, before any activity. On devices below
 * Android 4.3 it starts an encoder check on a background thread and keeps the result in shared
 * preferences. It then picks production or staging push setup, stores the application context and
 * sets up crash logging. Other classes read the static fields it fills through static getters, so
 * those getters return null until the matching step in onCreate has run. Analytics trackers are
 * built lazily for each TrackerName and cached for the life of the process.
 */
package com.selsania;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.selsania.util.APIServices;
import com.selsania.util.CrashlyticsLogging;
import com.selsania.util.MixPanelWrapper;
import com.selsania.util.PreferenceEnum;
import com.selsania.util.PushReceiver;
import com.selsania.util.TrackerWrapper;
import com.selsania.util.TrackerWrapperInterface;
import com.selsania.util.User;

import java.util.HashMap;

import net.lanvarel.nanoStream.streamer.DeviceProperties;
import net.lanvarel.nanoStream.streamer.nanoStream;

public class Selsania extends Application {
    /**
     * Token handed to MixpanelAPI.getInstance the first time getTracker is asked for
     * MIXPANEL_TRACKER; later changes do not affect the tracker already cached.
     */
    public static String MIXPANEL_TOKEN = "MIXPANEL_TOKEN_PLACEHOLDER";
    public enum TrackerName {
        APP_TRACKER, // Tracker used only by this app.
        MIXPANEL_TRACKER
    }

    /**
     * Set near the end of onCreate, after push setup; getAppContext and isNetworkAvailable depend
     * on it being non-null.
     */
    private static Context context;
    /**
     * Only the encoder-check thread assigns this, and that thread only starts below Android 4.3,
     * so callers of getDeviceProperties must handle null.
     */
    private static DeviceProperties deviceProp = null;
    public static User loggedInUser;

    @Override
    public void onCreate() {
        super.onCreate();

        String strApiUrl = "";
        try {
            // The check runs off the main thread and nothing waits for it, so deviceProp may still
            // be null while onCreate and the first activity run.
            Thread encTest = new Thread(new Runnable() {
                @Override
                public void run() {
                    // test encoder and receive DeviceProperties
                    try {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        int curApiVer = Build.VERSION.SDK_INT;
                        int curAppVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                        int curEncVer = 1;
                        int oldApiVer = prefs.getInt(PreferenceEnum.PREF_ANDROID_API.getValue(), 0);
                        int oldAppVer = prefs.getInt(PreferenceEnum.PREF_APP_VERSION.getValue(), 0);
                        int oldEncVer = prefs.getInt(PreferenceEnum.PREF_ENC_TEST_VER.getValue(), 0);
                        int oldEncResult = prefs.getInt(PreferenceEnum.PREF_ENC_TEST_RESULT.getValue(), -1);

                        // we need to test, if the encoder works correctly
                        //  - API version changed
                        //  - app version changed
                        //  - encoder version changed
                        //  - we want to use the encoder and all versions are the same, but there was an exception before -> retest
                        if (oldApiVer * oldAppVer * oldApiVer == 0 || oldApiVer < curApiVer || oldAppVer < curAppVer || oldEncVer < curEncVer || oldEncResult < 0) {
                            // This branch is reached on first run (stored API or app version 0),
                            // after an OS, app or encoder-version upgrade, or when the last stored
                            // result was negative; for example, stored API 17 with current 18
                            // forces a new probe. The new API and app versions are written in both
                            // outcomes below.
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putInt(PreferenceEnum.PREF_ANDROID_API.getValue(), curApiVer);
                            edit.putInt(PreferenceEnum.PREF_APP_VERSION.getValue(), curAppVer);

                            try {
                                deviceProp =  nanoStream.getDeviceProperties();

                                // The probe's flags are stored as the result, and the else branch
                                // later rebuilds DeviceProperties from that same int without
                                // probing again.
                                edit.putInt(PreferenceEnum.PREF_ENC_TEST_RESULT.getValue(), deviceProp.getFlags());
                                edit.putInt(PreferenceEnum.PREF_ENC_TEST_VER.getValue(), deviceProp.getVersion());
                                edit.commit();
                            } catch (RuntimeException e) {
                                Log.d("Encoder Test", e.toString());
                                // Storing -1 and version 0 makes oldEncResult < 0 true on the next
                                // start, which forces another probe.
                                edit.putInt(PreferenceEnum.PREF_ENC_TEST_RESULT.getValue(), -1);
                                edit.putInt(PreferenceEnum.PREF_ENC_TEST_VER.getValue(), 0);
                                edit.commit();
                            }
                        } else {
                            deviceProp = new DeviceProperties(oldEncResult);
                        }

                        Log.d("Encoder Info", deviceProp.toString());
                    } catch (Exception e) {
                        Log.d(getClass().getName(), "Runnable encoder test");
                        e.printStackTrace();
                    }
                }
            });
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) { // the encoder test only runs below Android 4.3
                encTest.start();
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // An empty-string default covers a missing preference; an exception here leaves
            // strApiUrl empty and still falls through to push setup.
            strApiUrl = prefs.getString(PreferenceEnum.PREF_API_URL.getValue(), "");
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "onCreate: Failed to read API Url from preferences.");
            e.printStackTrace();
        }

        // Production is the default; only APIServices.isStaging switches push setup to staging.
        boolean inProduction = true;
        if (strApiUrl != null && APIServices.isStaging(this)) {
            inProduction = false;
        }
        try {
            // A failure is logged and swallowed, so a push-setup error does not stop the context
            // from being stored below.
            PushReceiver.SetupUrbanAirship(this, inProduction);
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "onCreate: Failed to initialize urban airship.");
            e.printStackTrace();
        }
        context = getApplicationContext();
        CrashlyticsLogging.setup();
    }

    public static Context getAppContext() {
        return Selsania.context;
    }

    /**
     * Returns true as soon as any network reported by ConnectivityManager is CONNECTED; a missing
     * service, a null array or no connected entry gives false. The context from onCreate must
     * already be stored.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    HashMap<TrackerName, TrackerWrapperInterface> mTrackers = new HashMap<>();

    /**
     * Synchronized so that two threads asking for the same TrackerName cannot both create and
     * store a tracker; each enum value maps to one wrapper, built on the first request and
     * returned from the map afterwards.
     */
    public synchronized TrackerWrapperInterface getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            switch (trackerId) {
                case APP_TRACKER:
                    Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
                    mTrackers.put(trackerId, new TrackerWrapper(t));
                    break;
                case MIXPANEL_TRACKER:
                    MixpanelAPI mixPanel =
                            MixpanelAPI.getInstance(getApplicationContext(), MIXPANEL_TOKEN);
                    mTrackers.put(trackerId, new MixPanelWrapper(mixPanel));
                    break;
            }
        }
        return mTrackers.get(trackerId);
    }

    public static DeviceProperties getDeviceProperties() {
        return deviceProp;
    }
}
