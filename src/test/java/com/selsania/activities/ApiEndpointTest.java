/*
 * Drives the start screen's hidden endpoint switch: four touches on the background open a "New
 * Endpoint" dialog holding the current API URL, and saving a second server's URL is checked to
 * move the API preference, set the production flag, close the Facebook session, turn push off and
 * replace the notification factory. A later sign-in tap must then go to the moved server.
 */
package com.selsania.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.selsania.R;
import com.selsania.util.APIServices;
import com.selsania.util.PreferenceEnum;
import com.urbanairship.UAirship;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.Date;

import server.ApiServer;

public class ApiEndpointTest extends StandInTest {

	/**
	 * Sends a full gesture through dispatchTouchEvent, a down and then an up at the same point 50
	 * ms later, so the view's own touch handling sees it rather than a click.
	 */
	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void fourTapsOpenTheEndpointDialogAndSaveMovesTheApi() throws Exception {
		// The second server is stopped in finally so that it does not outlive a failed assertion.
		ApiServer moved = new ApiServer(0);
		moved.start();
		try {
			// The session is opened first with a token good for an hour, so the save can be shown
			// to close it.
			Session.openActiveSessionWithAccessToken(app, AccessToken.createFromExistingAccessToken("fb-1",
					new Date(System.currentTimeMillis() + 3600000), new Date(), AccessTokenSource.TEST_USER,
					Collections.singletonList("public_profile")), null);
			APIServices.getInstance(); // as after the launcher's hello
			StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
			View background = start.findViewById(R.id.startscreenBackgroundImageView);
			// Only the fourth tap may open the dialog: after three taps at different points none
			// is shown.
			tap(background, 500, 800);
			tap(background, 300, 600);
			tap(background, 600, 600);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			tap(background, 400, 900);

			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("New Endpoint", shadowOf(dialog).getTitle().toString());
			EditText url = (EditText) shadowOf(dialog).getView();
			assertEquals(server.getUrl(), url.getText().toString());
			url.setText(moved.getUrl());
			// Kept before saving so that the save's effect can be checked by identity afterwards.
			Object factory = UAirship.shared().getPushManager().getNotificationFactory();
			System.gc(); // preference listeners are held weakly
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs the work the positive button queued on the main looper before the preferences
			// are read.
			shadowOf(Looper.getMainLooper()).idle();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
			assertEquals(moved.getUrl(), prefs.getString(PreferenceEnum.PREF_API_URL.getValue(), null));
			assertTrue(prefs.getBoolean(PreferenceEnum.PREF_PRODUCTION.getValue(), false));
			assertTrue(Session.getActiveSession().isClosed());
			assertFalse(UAirship.shared().getPushManager().isPushEnabled());
			assertNotSame(factory, UAirship.shared().getPushManager().getNotificationFactory());

			server.setMinVersion("99.0.0"); // a hello still sent there would fail
			start.findViewById(R.id.startscreen_sign_in).performClick();
			started(SelectNextSigningActivity.SelectLoginActivity.class);
		} finally {
			moved.stop();
		}
	}
}
