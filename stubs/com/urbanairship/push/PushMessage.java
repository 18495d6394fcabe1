/*
 * Stand-in for the Urban Airship SDK's PushMessage, which no registry serves: a push payload
 * read from the Bundle it was delivered in.
 */
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

    /** Key of the alert text in the push bundle, as in the real SDK. */
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle;
    }

    public String getAlert() {
        return pushBundle.getString(EXTRA_ALERT);
    }
}
