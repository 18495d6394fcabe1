/*
 * Gives API calls one shared reaction to an outdated-app error. The final onError(Throwable,
 * Object) looks for a JSONObject with error_no 11 and then shows a dialog, with the server's
 * message or the bundled error_old_version text, whose Ok button finishes the stored activity.
 * Other errors are passed to the subclass's onError(Throwable, JSONObject), so subclasses never
 * see code 11.
 */
package com.selsania.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.selsania.R;
import com.selsania.Selsania;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HelloHandlingResponseCallback implements APIServices.ResponseCallback {

    private Activity activity;

    public HelloHandlingResponseCallback(Activity currentActivity) {
        super();
        this.activity = currentActivity;
    }

    @Override
    public final void onError(Throwable throwable, final Object errorResponse) {
        if (errorResponse != null && errorResponse instanceof JSONObject) {
            JSONObject response = (JSONObject) errorResponse;
            try {
                // error number 11: the app version is too old
                if (response.has("error_no") && response.getInt("error_no") == 11) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Sorry!");
                    if (response.has("message") && !TextUtils.isEmpty(response.getString("message")))
                        builder.setMessage(response.getString("message"));
                    else
                        builder.setMessage(Selsania.getAppContext().getString(R.string.error_old_version));
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    });
                    builder.create().show();
                } else {
                    // Resolves to the abstract overload because response is typed JSONObject, so
                    // this forwards to the subclass rather than recursing.
                    onError(throwable, response);
                }
            } catch (JSONException e) {
                // A field of the wrong type ends handling here, and the subclass's onError is not
                // called.
                e.printStackTrace();
            }
        } else {
            onError(throwable, (JSONObject) errorResponse);
        }

    }

    public abstract void onError(Throwable throwable, JSONObject errorResponse);

}
