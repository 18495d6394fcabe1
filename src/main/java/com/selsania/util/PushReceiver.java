/*
 * Sets up the Urban Airship SDK for the app and tailors how its pushes and location updates
 * behave. SetupUrbanAirship loads the default config, fills in the development and production
 * credentials through APIKeys.decodeString and sets the production flag. It then calls takeOff
 * and, through UAirship.shared(), installs a custom NotificationFactory, turns on foreground-only
 * location updates and enables user notifications. The factory builds each notification so that
 * tapping it opens LauncherActivity, and lets the SDK add its interactive action buttons. The
 * broadcast receiver's onReceive has an empty body.
 */
package com.selsania.util;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.selsania.R;
import com.selsania.activities.LauncherActivity;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.location.LocationRequestOptions;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.NotificationFactory;
import com.urbanairship.util.NotificationIDGenerator;

import java.util.concurrent.TimeUnit;

public class PushReceiver extends BroadcastReceiver {
    private static final String TAG = "PushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    private static final String URBAN_AIRSHIP_DEV_KEY_ENCRYPTED = "";
    private static final String URBAN_AIRSHIP_DEV_SECRET_ENCRYPTED = "";

    private static final String URBAN_AIRSHIP_PROD_KEY_ENCRYPTED = "";
    private static final String URBAN_AIRSHIP_PROD_SECRET_ENCRYPTED = "";

    /**
     * Does nothing when thisApp is null. Every UAirship.shared() call in here depends on takeOff
     * having run first, so the steps must keep this order.
     */
    public static void SetupUrbanAirship(final Application thisApp, boolean inProduction){
        // Initialize Urban Airship
        if(thisApp != null){
            AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(thisApp);


            // Both the development and production pairs are always set. inProduction decides which
            // pair the SDK actually uses.
            options.developmentAppKey = APIKeys.decodeString(URBAN_AIRSHIP_DEV_KEY_ENCRYPTED);  // Obfusicating Urban Airship API keys
            options.developmentAppSecret = APIKeys.decodeString(URBAN_AIRSHIP_DEV_SECRET_ENCRYPTED);

            options.productionAppKey = APIKeys.decodeString(URBAN_AIRSHIP_PROD_KEY_ENCRYPTED);
            options.productionAppSecret = APIKeys.decodeString(URBAN_AIRSHIP_PROD_SECRET_ENCRYPTED);

            options.inProduction = inProduction;

            // From the Google Developer's Console, under "APIs & auth" > "Credentials"
            // This is diffrent from your Google developer API key (which starts with AIza.   GCM_SENDER doesn't)

            options.gcmSender = "";

            // From this point on, UAirship.shared() can be used for the push and location setup
            // below.
            UAirship.takeOff(thisApp, options);

            NotificationFactory notificationFactory = new NotificationFactory(thisApp.getApplicationContext()) {
                @Override
                public Notification createNotification(PushMessage message, int notificationId) {
                    // A new long array starts zeroed, so the pattern is {0, 300, 100, 300}: no
                    // delay, then vibrate for 300 ms, pause for 100 ms and vibrate for 300 ms.
                    long[] vibrate = new long[4];
                    vibrate[1] = 300;
                    vibrate[2] = 100;
                    vibrate[3] = 300;

                    Intent notificationIntent = new Intent();
                    notificationIntent.setClass(UAirship.shared().getApplicationContext(), LauncherActivity.class);
                    // NEW_TASK is needed because the activity is started from a notification
                    // rather than from an activity context.
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Create the PendingIntent
                    PendingIntent pi = PendingIntent.getActivity(thisApp.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
                    // PendingIntent, which is updated in place rather than created anew for each
                    // push.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext())
                                    .setContentTitle("Selsania")
                                    .setContentText(message.getAlert())
                                    .setAutoCancel(true)
                                    .setSmallIcon(R.drawable.ic_launcher)
                                    .setVibrate(vibrate)
                                    .setContentIntent(pi);      // Opens the launcher activity

                    // Let Urban Airship add the interactive notifications
                    builder.extend(createNotificationActionsExtender(message, notificationId));

                    // The actions extender is applied before build(), so the built notification
                    // includes the buttons.
                    return builder.build();
                }

                @Override
                public int getNextId(PushMessage message) {
                    // Each message gets a freshly generated id instead of a fixed one.
                    return NotificationIDGenerator.nextID();
                }

            };

            // Pushes that arrive after this call are rendered by the factory above.
            UAirship.shared().getPushManager().setNotificationFactory(notificationFactory);

            // Enable location updates
            UAirship.shared().getLocationManager().setLocationUpdatesEnabled(true);

            // Updates are requested at most every 5 minutes, or after 800 m of movement.
            LocationRequestOptions locationOptions = new LocationRequestOptions.Builder()
                    .setPriority(2)
                    .setMinDistance(800)        // 800m of 0.5 miles
                    .setMinTime(5, TimeUnit.MINUTES)
                    .create();

            UAirship.shared().getLocationManager().setLocationRequestOptions(locationOptions);
            // Location is tracked only while the app is in the foreground.
            UAirship.shared().getLocationManager().setBackgroundLocationAllowed(false);

            //
            // To opt-out of push notifications, we could call
            // setUserNotificationsEnabled(false).
            //
            UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
        }
    }
}
