/*
 * Tests sign-up through RegisterActivity against StandInTest's fresh ApiServer. signUp presses the
 * sign-up button, finds the TermsOfServiceActivity it started, accepts or declines it, and hands
 * the result back to the form, because Robolectric does not pass results between activities by
 * itself. Outcomes are checked on screen and by logging in directly with loginError, whose
 * error_no shows what the server holds for the address.
 */
package com.selsania.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.selsania.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class RegisterActivityTest extends StandInTest {

	/**
	 * Set by each test before fill or signUp use it.
	 */
	private RegisterActivity register;

	private void fill(String email, String password) {
		((EditText) register.findViewById(R.id.register_username_field)).setText(email);
		((EditText) register.findViewById(R.id.register_password_field)).setText(password);
	}

	/** doSignUp, then the terms screen it opens, accepted or declined; returns its result to the form. */
	private void signUp(boolean accept) throws Exception {
		register.findViewById(R.id.register_sign_up_button).performClick();
		// started polls until an activity of this class has been started, skipping any others.
		Intent tosIntent = started(TermsOfServiceActivity.class);
		TermsOfServiceActivity tos = Robolectric.buildActivity(TermsOfServiceActivity.class, tosIntent).setup().get();
		// The accept button starts disabled and is only enabled after the agree checkbox is
		// clicked.
		Button acceptButton = tos.findViewById(R.id.btn_accept_tos);
		if (accept) {
			assertFalse(acceptButton.isEnabled());
			tos.findViewById(R.id.ctv_agree_tos).performClick();
			assertTrue(acceptButton.isEnabled());
			acceptButton.performClick();
		} else {
			tos.findViewById(R.id.btn_decline_tos).performClick();
		}
		assertTrue(tos.isFinishing());
		assertEquals(accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(tos).getResultCode());
		// Passes the terms screen's result code and data back to the form, as the system would.
		shadowOf(register).receiveResult(tosIntent, shadowOf(tos).getResultCode(), shadowOf(tos).getResultIntent());
	}

	private int loginError(String email, String password) throws Exception {
		// Logs in with a new session through /user/login and returns only error_no.
		return call("/user/login", new JSONObject().put("session", hello()).put("login", email).put("password", password)).getInt("error_no");
	}

	@Test
	public void signUpWithEmailEndsInTheVerificationNotice() throws Exception {
		// Runs the full path: start screen, then the sign-up chooser's email option, then the
		// form. Each finished activity's result is handed back one level.
		StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
		start.findViewById(R.id.startscreen_sign_up).performClick();
		Intent chooserIntent = started(SelectNextSigningActivity.SelectRegisterActivty.class);
		SelectNextSigningActivity chooser = Robolectric.buildActivity(SelectNextSigningActivity.SelectRegisterActivty.class, chooserIntent).setup().get();
		chooser.findViewById(R.id.select_login_email).performClick();
		Intent registerIntent = started(RegisterActivity.class);
		register = Robolectric.buildActivity(RegisterActivity.class, registerIntent).setup().get();
		fill("cat@example.org", "secret1");
		signUp(true);

		// The form finishes only after the server has answered, so the looper is run until then.
		waitFor(register::isFinishing);
		shadowOf(chooser).receiveResult(registerIntent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		assertTrue(chooser.isFinishing());
		shadowOf(start).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		// Once the result is back, the start screen must show the email verification dialog.
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(start.getString(R.string.dialog_header_email_verificaton), shadowOf(notice).getTitle().toString());
		// the account exists and waits for the link of its mail
		assertEquals(13, loginError("cat@example.org", "secret1"));
	}

	@Test
	public void emptyFieldsShowHintsDeclineReturnsAndTakenEmailShowsTheServersMessage() throws Exception {
		register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// With both fields empty, the button sets hints as field errors on both fields.
		register.findViewById(R.id.register_sign_up_button).performClick();
		assertEquals(register.getString(R.string.register_hint_insert_username),
				((EditText) register.findViewById(R.id.register_username_field)).getError().toString());
		assertEquals(register.getString(R.string.register_hint_insert_password),
				((EditText) register.findViewById(R.id.register_password_field)).getError().toString());

		fill("dan@example.org", "secret1");
		signUp(false);
		// Declining must leave the form open and create no account.
		assertFalse(register.isFinishing());
		assertEquals(3, loginError("dan@example.org", "secret1"));

		// An account for the same address now exists, so accepting must put the server's message
		// on the password field and keep the form open.
		account("dan@example.org", "other1");
		signUp(true);
		EditText password = register.findViewById(R.id.register_password_field);
		waitFor(() -> password.getError() != null
				&& password.getError().toString().equals("An account with this e-mail address already exists."));
		assertFalse(register.isFinishing());
	}

	@Test
	public void signUpBeforeAnySessionCreatesTheAccountOnce() throws Exception {
		// No session has been requested before this form, so signing up must obtain one before the
		// account can be created.
		register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fill("eve@example.org", "secret1");
		signUp(true);
		waitFor(register::isFinishing);
		// Keeps the looper running for about a second after the form finishes. A null password
		// error at the end shows that no second create answered.
		for (int i = 0; i < 50; i++) { // a second create would answer "already exists" here
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNull(((EditText) register.findViewById(R.id.register_password_field)).getError());
	}
}
