/*
 * Stand-in for the Urban Airship SDK's AirshipConfigOptions, which no registry serves: the public
 * option fields PushReceiver sets before UAirship.takeOff.
 */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

    public String developmentAppKey;
    public String developmentAppSecret;
    public String productionAppKey;
    public String productionAppSecret;
    public boolean inProduction = false;
    public String gcmSender;

    /**
     * The real SDK reads assets/airshipconfig.properties; this app ships none, so the options
     * hold the defaults until the caller sets them.
     */
    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        return new AirshipConfigOptions();
    }
}
