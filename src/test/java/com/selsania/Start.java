package com.selsania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.selsania.activities.LauncherActivity;
import com.selsania.util.ChatDriver;
import com.selsania.util.PreferenceEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * The start command: runs the app in its host, Robolectric, from its launcher with the real
 * Selsania application, and prints each screen it reaches. The API address is the PREF_API_URL
 * preference, set from -Dapi=URL when given; -Dstandin starts the API stand-in (stubs/server) and
 * sets its address, and starts the Pusher stand-in beside it for the chat (PREF_PUSHER_HOST):
 *
 *     mvn -q test -Dtest=Start -Dstandin
 *
 * It stops once no new screen has started for a few seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String api = System.getProperty("api");
        if (System.getProperty("standin") != null) {
            ApiServer standIn = new ApiServer(0);
            standIn.start();
            api = standIn.getUrl();
            ChatDriver.startChat(standIn);
        }
        if (api != null) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(PreferenceEnum.PREF_API_URL.getValue(), api).commit();
        }
        Activity screen = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        long quietUntil = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < quietUntil) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                Thread.sleep(50);
                continue;
            }
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(cls, next).setup().get();
            System.out.println("screen: " + cls.getSimpleName() + " \"" + screen.getTitle() + "\"");
            quietUntil = System.currentTimeMillis() + 5000;
        }
    }
}
