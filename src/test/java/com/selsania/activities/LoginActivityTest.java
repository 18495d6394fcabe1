/*
 * Tests LoginActivity. A correct password opens the menu, and a later launch logs in by itself
 * from what was saved. Empty fields get hint errors at once, while a wrong password shows the
 * server's message once its answer arrives. The forgot-password button opens a browser intent on
 * the API server's page. `logIn` builds a new activity each time and stores it in `login`, so
 * `error` always reads the latest screen.
 */
package com.selsania.activities;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import com.selsania.R;
import com.selsania.Selsania;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;

public class LoginActivityTest extends StandInTest {

	private LoginActivity login;

	private void logIn(String user, String password) {
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_username_field)).setText(user);
		((EditText) login.findViewById(R.id.login_password_field)).setText(password);
		login.findViewById(R.id.login_sign_in_button).performClick();
	}

	/**
	 * Returns null while the field has no error set, which is why the wait below checks for null
	 * first.
	 */
	private CharSequence error(int field) {
		return ((EditText) login.findViewById(field)).getError();
	}

	@Test
	public void rightPasswordOpensMenuAndNextLaunchLogsInByItself() throws Exception {
		account("ben@example.org", "secret1");
		logIn("ben@example.org", "secret1");
		started(MenuActivity.class);
		// The user id is kept, and the in-memory user is cleared below, so the relaunch has to log
		// in from the saved data alone.
		String id = Selsania.loggedInUser.getUserID();

		Selsania.loggedInUser = null;
		Robolectric.buildActivity(LauncherActivity.class).setup();
		started(MenuActivity.class);
		assertEquals(id, Selsania.loggedInUser.getUserID());
	}

	@Test
	public void emptyFieldsShowHintsAndWrongPasswordTheServersMessage() throws Exception {
		logIn("", "");
		// These hints are asserted right after the click, without waiting, so empty fields must be
		// flagged synchronously.
		assertEquals(login.getString(R.string.login_hint_insert_username), error(R.id.login_username_field).toString());
		assertEquals(login.getString(R.string.login_hint_insert_password), error(R.id.login_password_field).toString());

		account("ben@example.org", "secret1");
		logIn("ben@example.org", "wrong-one");
		// The server's message arrives asynchronously, so the test polls until the password
		// field's error equals it.
		waitFor(() -> error(R.id.login_password_field) != null
				&& error(R.id.login_password_field).toString().equals("Wrong e-mail address or password."));
		assertNull(Selsania.loggedInUser);
	}

	@Test
	public void forgotPasswordOpensTheStandInsPage() throws Exception {
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_forgot_password_button).performClick();
		Intent browser = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The page URL is built on the configured API URL, so it follows whatever server the
		// preferences name.
		assertEquals(server.getUrl() + "/users/password/new", browser.getDataString());
		// A real HTTP request confirms that the page exists and is served as HTML.
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		assertEquals(200, page.getResponseCode());
		assertTrue(page.getContentType().startsWith("text/html"));
	}
}
