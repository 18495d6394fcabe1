/*
 * Receives a connect callback URI in its intent and strips the caller query parameter, which names
 * the activity class to return to. It then either finishes the connect through APIServices or goes
 * straight back to that class. A progress fragment is shown while this runs. The denied check and
 * the check for the expected callback URL run on the original string, while the stripped URI is
 * what performTwitterConnect receives.
 */
package com.selsania.activities.helper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.selsania.R;
import com.selsania.ui.ProgressFragment;
import com.selsania.util.APIServices;

import org.json.JSONObject;

public class TwitterConnectHelperActivity extends FragmentActivity
{

    /**
     * Activity class opened once the callback has been handled; it is set from the caller query
     * parameter in onCreate.
     */
    private Class caller;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_connect_helper);

        FragmentManager fragMan = getSupportFragmentManager();
        Fragment fragment = fragMan.findFragmentById(R.id.performTwitterConnect_progess);
        ((ProgressFragment) fragment).showProgress(true, null);

        Uri uri = getIntent().getData();
        final String uriString = uri.toString();
        // the callback URI carries OAuth credentials, so its content is not logged
        Log.d("TWITTER", "callback received");
        try
        {
            // A caller value that names no loadable class aborts onCreate with an
            // IllegalArgumentException.
            caller = Class.forName(uri.getQueryParameter("caller"));
            // strip the "caller" query parameter before handing the URI on
            int callerEnd = uriString.indexOf("&", uriString.indexOf("caller"));
            // The cut runs from "caller" up to and including the next "&", or to the end if none
            // follows. For "?caller=a.B&k=v" it removes "caller=a.B&", leaving "?k=v"; for
            // "?k=v&caller=a.B" it leaves "?k=v&".
            String callerData = uriString.substring(uriString.indexOf("caller"), callerEnd == -1 ? uriString.length() : callerEnd + 1);
            String newString = uriString.replace(callerData, "");
            Log.d("TWITTER NEW URI", "caller parameter removed");

            uri = Uri.parse(newString);
        } catch (ClassNotFoundException e)
        {
            Log.e("TWITTER", "COUDN'T FIND CALLER", e);
            throw new IllegalArgumentException("COUDN'T FIND CALLER", e);
        }
        // A denial, or a URI that is not for the expected callback, skips the server call and
        // returns to the caller directly.
        if (uriString.contains("denied") || !uriString.contains(APIServices.UserManagement.TWITTER_CONNECT_CALLBACK_URL))
        {
            if (caller != null)
            {
                startActivity(new Intent(TwitterConnectHelperActivity.this, caller));
            }
        } else
        {
            APIServices.getInstance().UserServices.performTwitterConnect(this, uri, new APIServices.ResponseCallback()
            {
                @Override
                public void onSuccess(Object responseObject)
                {
                    if (caller != null)
                        startActivity(new Intent(TwitterConnectHelperActivity.this, caller));
                }

                @Override
                public void onError(Throwable error, Object errorObj)
                {
                    // Falls back to the exception's own message when errorObj is not a JSONObject
                    // holding "message".
                    String message = error.getMessage();
                    try
                    {
                        message = ((JSONObject) errorObj).getString("message");
                    } catch (Exception e)
                    {
                    }
                    try
                    {
                        Toast.makeText(TwitterConnectHelperActivity.this, message, Toast.LENGTH_LONG).show();
                        startActivity(new Intent(TwitterConnectHelperActivity.this, caller));
                        finish();
                    } catch (Exception e)
                    {
                        Log.e("TWITTER", "CALLBACK ERROR", e);
                    }
                    Log.e("CONNECT", message, error);
                }
            }, new APIServices.EndCallback()
            {
                @Override
                public void end()
                {//do nothing
                }
            });
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.twitter_connect_helper, menu);
        return true;
    }

    @Override
    protected void onResume()
    {
        // Runs the back-press handling each time the activity resumes, before the superclass call.
        onBackPressed();

        super.onResume();
    }
}
