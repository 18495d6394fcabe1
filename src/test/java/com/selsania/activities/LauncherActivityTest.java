/*
 * Tests LauncherActivity's choice of next screen. With no saved login it should go to
 * StartScreenActivity; with a saved e-mail login or a saved Facebook token it should go to
 * MenuActivity. When the server demands a newer client, a "Sorry!" dialog appears and its OK
 * button finishes the launcher without starting anything. Each next screen must be started with
 * both NEW_TASK and CLEAR_TASK set.
 */
package com.selsania.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.selsania.Selsania;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class LauncherActivityTest extends StandInTest {

	/**
	 * Writes alternating key/value pairs into the "com.selsania.login" preferences. For example,
	 * ("login", "ann@…", "password", "secret1") gives two putString calls. An odd count throws
	 * ArrayIndexOutOfBoundsException on the last key. `commit` writes synchronously, so the
	 * launcher built next reads the values.
	 */
	private void saveLogin(String... keysAndValues) {
		android.content.SharedPreferences.Editor e = app.getSharedPreferences("com.selsania.login", Context.MODE_PRIVATE).edit();
		for (int i = 0; i < keysAndValues.length; i += 2)
			e.putString(keysAndValues[i], keysAndValues[i + 1]);
		e.commit();
	}

	/** The next screen replaces the splash: clearing the task takes a new task too. */
	private static void assertNewTask(Intent next) {
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		// Masking with both flags checks that each is present while ignoring any other flags the
		// intent carries.
		assertEquals(flags, next.getFlags() & flags);
	}

	@Test
	public void savedLoginGoesToMenuAndNoneToStartScreen() throws Exception {
		// This first launch runs with nothing saved, so it must go to the start screen.
		Robolectric.buildActivity(LauncherActivity.class).setup();
		assertNewTask(started(StartScreenActivity.class));

		account("ann@example.org", "secret1");
		saveLogin("login", "ann@example.org", "password", "secret1");
		Robolectric.buildActivity(LauncherActivity.class).setup();
		assertNewTask(started(MenuActivity.class));
		assertNotNull(Selsania.loggedInUser.getUserID());
	}

	@Test
	public void savedFacebookLoginOfAnEarlierRunResumes() throws Exception {
		connect(account("fay@example.org", "secret1"), "facebook", "fb-token-1", null);
		// as an earlier process of the app left it: the provider is stored by its name's hash
		saveLogin("facebook_acess_token", "fb-token-1");
		app.getSharedPreferences("com.selsania.login", Context.MODE_PRIVATE).edit()
				.putInt("login_provider", "facebook".hashCode()).commit();
		Robolectric.buildActivity(LauncherActivity.class).setup();
		started(MenuActivity.class);
		assertNotNull(Selsania.loggedInUser.getFacebook());
	}

	@Test
	public void oldClientSeesSorryAndOkFinishes() throws Exception {
		// The test expects the app's version to fall below "99.0.0", so the launcher must refuse
		// it.
		server.setMinVersion("99.0.0");
		ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog sorry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sorry!", shadowOf(sorry).getTitle().toString());
		sorry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the work posted by the OK click run before the finishing
		// state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(launcher.get().isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
