/*
 * Splash activity that decides where the app starts. It shows the splash background, starts
 * Crashlytics through Fabric and loads stored camera capabilities, then asks APIServices for a
 * session and tries to log in with saved data. A successful session and login open MenuActivity;
 * any failure along the way opens StartScreenActivity. The started flag stops the session from
 * being requested twice, since onPostCreate and onPostResume both trigger the same routing.
 */
package com.selsania.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.selsania.R;
import com.selsania.util.APIServices;
import com.selsania.util.HelloHandlingResponseCallback;

import io.fabric.sdk.android.Fabric;

import net.lanvarel.nanoStream.streamer.nanoStream;

import org.json.JSONObject;

public class LauncherActivity extends FragmentActivity {
    /**
     * Key names passed to nanoStream.loadCameraCapabilities for reading from the private
     * preferences file opened in onCreate.
     */
    private static final String RESOLUTIONS_CAM = "resolutionsCam";
    private static final String FRAMERATES_CAM = "frameratesCam";
    private static final boolean IS_DEBUG = false;

    /**
     * True from the moment a session request is issued until one of its outcomes has started the
     * next activity and reset it.
     */
    private boolean started = false;
    RelativeLayout outer_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        outer_layout = (RelativeLayout) this.findViewById(R.id.launcher_wrapper_layout);

        // OutOfMemoryError is caught on its own so that a splash image too big for the heap leaves
        // the default background instead of crashing the launch.
        try {
            outer_layout.setBackground(getResources().getDrawable(R.drawable.splashscreen));
        } catch (OutOfMemoryError e) {
            Log.d("Selsania.launcher.memory", "Not enough memory to load background image.");
        } catch (Exception e) {
            Log.e("Selsania.launcher", "Wasn't able to load background image.", e);
        }

        // initialize logging facilities, but only in non-DEBUG mode
        if (!IS_DEBUG) Fabric.with(this, new Crashlytics());

        nanoStream.loadCameraCapabilities(getApplicationContext().getSharedPreferences("nanoStream.hardware.capabilities", Context.MODE_PRIVATE), FRAMERATES_CAM, RESOLUTIONS_CAM);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // On a first launch both onPostCreate and onPostResume run; the started check inside
        // switchActivity turns the second call into a no-op.
        switchActivity();
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        switchActivity();
        super.onPostResume();
    }

    private void switchActivity() {
        if (!started) {
            // Every outcome below starts the next activity with NEW_TASK and CLEAR_TASK, which
            // removes the launcher from the back stack, so Back never returns to the splash
            // screen.
            APIServices.getInstance().requestSession(new HelloHandlingResponseCallback(this) {
                public void onSuccess(Object data) {
                    try {
                        APIServices.getInstance().UserServices.loginWithSavedData(LauncherActivity.this, new APIServices.ResponseCallback() {
                            public void onSuccess(Object data) {
                                Intent intent = new Intent(LauncherActivity.this, MenuActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                LauncherActivity.this.startActivity(intent);
                                started = false;
                            }

                            public void onError(Throwable error, Object data) {
                                Intent intent = new Intent(LauncherActivity.this, StartScreenActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                LauncherActivity.this.startActivity(intent);
                                started = false;
                            }
                        });
                    } catch (IllegalAccessException ae) {
                        Intent intent = new Intent(LauncherActivity.this, StartScreenActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        LauncherActivity.this.startActivity(intent);
                        started = false;
                    }
                }

                public void onError(Throwable error, JSONObject response) {
                    Intent intent = new Intent(LauncherActivity.this, StartScreenActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    LauncherActivity.this.startActivity(intent);
                    started = false;
                }

            });
            // Set after the request is issued, so an onPostResume that arrives while waiting does
            // not send a second request.
            started = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.launcher, menu);
        return true;
    }

}
