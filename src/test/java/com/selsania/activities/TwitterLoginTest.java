/*
 * Tests Twitter sign-in from the login chooser and the connect callback of
 * TwitterConnectHelperActivity, against StandInTest's ApiServer. Without a granted authorization,
 * sign-in must fail with a toast and leave no logged-in user. With a grant that matches a
 * connected identity, it must log that account in and keep the token in the login preferences.
 */
package com.selsania.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selsania.R;
import com.selsania.Selsania;
import com.selsania.activities.helper.TwitterConnectHelperActivity;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.util.AccessGrant;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TwitterLoginTest extends StandInTest {

	/**
	 * Builds a new chooser on each call and taps its Twitter option.
	 */
	private void twitterLogin() {
		Robolectric.buildActivity(SelectNextSigningActivity.SelectLoginActivity.class).setup().get()
				.findViewById(R.id.select_login_twitter).performClick();
	}

	@Test
	public void refusedSignInShowsTheFailure() throws Exception {
		twitterLogin();
		waitFor(() -> "Login with Twitter failed".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(Selsania.loggedInUser);
	}

	@Test
	public void grantedSignInLogsTheConnectedAccountIn() throws Exception {
		connect(account("hal@example.org", "secret1"), "twitter", "77-token", "tw-secret");
		SocialAuthAdapter.grantNextAuthorize(SocialAuthAdapter.Provider.TWITTER, new AccessGrant("77-token", "tw-secret"));
		twitterLogin();
		// Waits until MenuActivity has started before checking the user.
		started(MenuActivity.class);
		assertEquals("hal@example.org", Selsania.loggedInUser.getEmail());
		assertEquals("77-token", app.getSharedPreferences("com.selsania.login", Context.MODE_PRIVATE).getString("twitter_oauth_token", null));
	}

	private void connectCallback(String query) {
		// The callback address names MenuActivity as caller; create runs only onCreate, where the
		// callback is handled.
		Robolectric.buildActivity(TwitterConnectHelperActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("oauth://connect.api.example?caller=" + MenuActivity.class.getName() + "&" + query))).create();
	}

	@Test
	public void connectCallbackIsTakenAsDeniedOnlyWhenDenied() {
		connectCallback("denied=abc");
		// The denied parameter sends control back to the caller named in the address.
		assertEquals(MenuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// a granted callback goes on to fetch the access token instead of back to the caller
		connectCallback("oauth_token=t&oauth_verifier=v");
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
