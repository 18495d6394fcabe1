/*
 * Stand-in for the Fabric SDK's Fabric, which no registry serves: Fabric.with(Context, Kit...)
 * starts the kits once per process and keeps them with the application context. Nothing is sent
 * anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton;

    private final Context context;
    private final Kit[] kits;

    private Fabric(Context context, Kit[] kits) {
        this.context = context;
        this.kits = kits;
    }

    /**
     * Like the real SDK, only the first call sets Fabric up; later calls return that instance.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(context.getApplicationContext(), kits);
        }
        return singleton;
    }
}
