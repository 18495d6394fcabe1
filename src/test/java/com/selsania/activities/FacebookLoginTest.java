/*
 * Checks the social sign-in flows. A Facebook token tied to an account opens the menu and is
 * saved; a new token asks for the terms, then an e-mail, then shows a verification notice and logs
 * in once the address is verified; recreating the screen drops a pending terms dialog; and a
 * Twitter login with a known e-mail only needs the terms. facebookLogin opens the SDK session
 * before building the login screen and pressing its Facebook button, and fills the shared chooser
 * and screen fields the tests then use; acceptTerms is static so other tests can reuse it on any
 * activity.
 */
package com.selsania.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.selsania.R;
import com.selsania.Selsania;
import com.selsania.util.APIServices;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.Date;

public class FacebookLoginTest extends StandInTest {

	/**
	 * Always taken from screen, so it must be fetched again after screen.recreate().
	 */
	private SelectNextSigningActivity chooser;
	/**
	 * The controller is kept, not just the activity, so that a test can recreate the screen.
	 */
	private ActivityController<SelectNextSigningActivity.SelectLoginActivity> screen;

	/** Facebook can't be reached: the test opens the SDK's session with a token of its own. */
	private void facebookLogin(String token) {
		// The token expires an hour from now and was refreshed now, so the session is open and
		// valid before the button is pressed.
		Session.openActiveSessionWithAccessToken(app, AccessToken.createFromExistingAccessToken(token,
				new Date(System.currentTimeMillis() + 3600000), new Date(), AccessTokenSource.TEST_USER,
				Collections.singletonList("public_profile")), null);
		screen = Robolectric.buildActivity(SelectNextSigningActivity.SelectLoginActivity.class).setup();
		chooser = screen.get();
		chooser.findViewById(R.id.select_login_facebook).performClick();
	}

	/** Ticks and accepts the terms dialog that APIServices shows. */
	static void acceptTerms(FragmentActivity activity) throws InterruptedException {
		// The dialog appears only after asynchronous work, hence the wait; then the box is ticked
		// before the accept button is pressed.
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SELSANIA_TOS_DIALOG") != null);
		DialogFragment tos = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SELSANIA_TOS_DIALOG");
		tos.getView().findViewById(R.id.ctv_agree_tos).performClick();
		tos.getView().findViewById(R.id.btn_accept_tos).performClick();
	}

	@Test
	public void facebookTokenOfAnAccountOpensMenuAndIsSaved() throws Exception {
		// The fb-eve token is tied to eve's account first, so the login is expected to name her as
		// the logged-in user.
		connect(account("eve@example.org", "secret1"), "facebook", "fb-eve", null);
		facebookLogin("fb-eve");
		started(MenuActivity.class);
		assertEquals("eve@example.org", Selsania.loggedInUser.getEmail());
		// The key is read exactly as spelled, in the com.selsania.login preferences.
		assertEquals("fb-eve", app.getSharedPreferences("com.selsania.login", Context.MODE_PRIVATE).getString("facebook_acess_token", null));
	}

	@Test
	public void newFacebookAccountAsksTermsThenEmailAndRetriesUntilVerificationNotice() throws Exception {
		// fb-new belongs to no account, so the terms come first.
		facebookLogin("fb-new");
		acceptTerms(chooser);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog email = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(email).getView().findViewById(R.id.dialog_insert_email_text)).setText("fin@example.org");
		email.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The wait ends when a dialog other than the e-mail one is shown, which must be the
		// verification notice, and no screen may have started yet.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != email);
		assertEquals(chooser.getString(R.string.dialog_header_email_verificaton),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
		// once the mail's link is followed, the same Facebook token logs in
		server.verifyEmail("fin@example.org");
		chooser.findViewById(R.id.select_login_facebook).performClick();
		started(MenuActivity.class);
	}

	@Test
	public void termsShownWhileTheScreenTurnsCloseAndTheNextTapAsksAgain() throws Exception {
		facebookLogin("fb-new");
		waitFor(() -> chooser.getSupportFragmentManager().findFragmentByTag("SELSANIA_TOS_DIALOG") != null);
		// The recreated activity must come back without the terms fragment, and the next tap has
		// to show it again.
		screen.recreate();
		chooser = screen.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(chooser.getSupportFragmentManager().findFragmentByTag("SELSANIA_TOS_DIALOG"));
		chooser.findViewById(R.id.select_login_facebook).performClick();
		acceptTerms(chooser);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null); // the e-mail question follows
	}

	@Test
	public void knownEmailOnlyAsksTheTermsThenRetries() throws Exception {
		// With auto-verification on, the login is expected to finish right after the terms, with
		// no verification notice.
		server.setAutoVerify(true);
		FragmentActivity activity = Robolectric.buildActivity(SelectNextSigningActivity.SelectLoginActivity.class).setup().get();
		// One-element array, so the callback can store a result that the waitFor lambda can read.
		Object[] answer = new Object[1];
		APIServices.getInstance().UserServices.twitterLogin(activity, "12-tw", "tw-secret", "gus@example.org", new APIServices.ResponseCallback() {
			public void onSuccess(Object response) {
				answer[0] = response;
			}

			public void onError(Throwable e, Object errorResponse) {
				answer[0] = e;
			}
		});
		acceptTerms(activity);
		// Runs the main-looper work queued by the acceptance before polling for the answer.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> answer[0] != null);
		assertEquals("gus@example.org", ((JSONObject) answer[0]).getString("email"));
		// The token 12-tw is expected to leave 12 as the user's Twitter id.
		assertEquals("12", Selsania.loggedInUser.getTwitter());
	}
}
