/*
 * Tests the profile screen of MenuActivity. setUp logs in, stores a real name and a location on
 * the server through update_profile, opens drawer entry 3, and waits until the name appears. Each
 * test then acts on the screen's views and checks two sides: the server's profile, fetched fresh
 * by profile(), and the texts or pictures shown in the profile and in the drawer. Dialogs are
 * driven through ShadowAlertDialog, and pictures arrive as activity results through choosePicture.
 * Social sign-ins are prepared with SocialAuthAdapter.grantNextAuthorize or with an opened
 * Facebook Session.
 */
package com.selsania.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsania.R;
import com.selsania.ui.MenuHarness;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.util.AccessGrant;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** The profile, its edits, its picture and the social accounts. */
@RunWith(RobolectricTestRunner.class)
public class MenuProfileTest {
	private MenuHarness h;
	/**
	 * Kept as a field so that text, awaitImage and every test read the views of the same shown
	 * menu.
	 */
	private MenuActivity menu;

	@Before
	public void setUp() throws Exception {
		h = new MenuHarness();
		h.logIn("cy@mail.example");
		h.post("/account/update_profile", new JSONObject("{\"real_name\":\"Cy Dee\",\"location\":\"Kiel\"}"));
		menu = h.showMenu();
		((ListView) menu.findViewById(R.id.menu_drawer_list)).performItemClick(null, 3, 3);
		// The profile loads asynchronously, so setUp waits until the stored name is visible before
		// any test begins.
		MenuHarness.await("the profile", () -> "Cy Dee".equals(text(R.id.profile_view_name_value)));
	}

	@After
	public void tearDown() {
		h.stop();
	}

	private String text(int id) {
		TextView view = (TextView) menu.findViewById(id);
		// Returns null when the view is not in the current layout, so await conditions can poll
		// before the screen is built.
		return view == null ? null : view.getText().toString();
	}

	private JSONObject profile() throws Exception {
		// Posts again on every call, so each check sees the server's current profile.
		return h.post("/user/profile", new JSONObject());
	}

	private static Bitmap picture(int colour) {
		// Builds a 40 by 30 bitmap filled with a single colour, so any pixel read later, such as
		// (5, 5), holds that colour.
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		return b;
	}

	/** The profile's picture and the drawer's show the new picture. */
	private void awaitNewImage(int colour) throws Exception {
		awaitImage(R.id.profile_view_head_image, colour);
		awaitImage(R.id.menu_drawer_user_image, colour);
	}

	private void awaitImage(int id, int colour) throws Exception {
		ImageView head = (ImageView) menu.findViewById(id);
		// Compares only the blue and red channels of pixel (5, 5), allowing a difference below 16
		// so slight changes from processing still match. For Color.RED the check expects red near
		// 255 and blue near 0.
		MenuHarness.await("the new picture", () -> head.getDrawable() instanceof BitmapDrawable
				&& Math.abs(Color.blue(((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(5, 5)) - Color.blue(colour)) < 16
				&& Math.abs(Color.red(((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(5, 5)) - Color.red(colour)) < 16);
	}

	/** Taps the picture's edit button, picks the chooser's button and answers its request with data. */
	private void choosePicture(int button, Intent data) {
		// The edit button opens a chooser dialog whose view is a LinearLayout. Child 0 is the
		// camera button and child 1 the gallery button, as the test uses them.
		menu.findViewById(R.id.profile_view_head_image_edit).performClick();
		((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(button).performClick();
		ShadowActivity.IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
		// The result is delivered for the exact intent the chosen button started, so the menu can
		// match it to that request.
		shadowOf(menu).receiveResult(request.intent, Activity.RESULT_OK, data);
	}

	@Test
	public void showsEditsAndChangesThePicture() throws Exception {
		assertEquals("Kiel", text(R.id.profile_view_location_value));
		assertEquals("cy@mail.example", text(R.id.profile_view_head_username));
		MenuHarness.await("the menu's name", () -> "Cy Dee".equals(text(R.id.menu_drawer_user_name)));

		menu.findViewById(R.id.profile_view_name_layout).performClick();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(edit).getView()).setText("Cy Sea");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The server's real_name and the drawer's name must both change while location stays Kiel,
		// so a name edit must leave the other profile fields alone.
		MenuHarness.await("the saved name", () -> "Cy Sea".equals(profile().optString("real_name")));
		MenuHarness.await("the menu's name", () -> "Cy Sea".equals(text(R.id.menu_drawer_user_name)));
		assertEquals("Kiel", profile().getString("location"));

		// The camera's picture comes back in the "data" extra.
		choosePicture(0, new Intent().putExtra("data", picture(Color.RED)));
		awaitNewImage(Color.RED);
		// Each picture upload raises the version suffix of image_url: ?v=1 after the first upload
		// and ?v=2 after the second.
		assertTrue(profile().getString("image_url").endsWith("?v=1"));

		// The gallery's comes back as an address; Robolectric's MediaStore reads it as a black picture.
		choosePicture(1, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		awaitNewImage(Color.BLACK);
		assertTrue(profile().getString("image_url").endsWith("?v=2"));
	}

	@Test
	public void saysSoWhenAnEditIsNotSaved() throws Exception {
		// With the server stopped the save request cannot succeed, and the screen must report this
		// with the toast text checked below.
		h.server.stop();
		menu.findViewById(R.id.profile_view_name_layout).performClick();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(edit).getView()).setText("Cy Sea");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MenuHarness.await("the failure", () -> "Sorry, wasn't able to save your profile data".equals(ShadowToast.getTextOfLatestToast()));
	}

	private void confirm(int layout) {
		menu.findViewById(layout).performClick();
		// Clicks a layout and accepts its confirmation dialog with the positive button; the tests
		// use it to disconnect an account that is already connected.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void connectsAndDisconnectsTwitterAndFacebook() throws Exception {
		assertEquals(menu.getString(R.string.btn_twitter_connect), text(R.id.profile_view_twitter_value));
		// Without a grant the sign-in service refuses and nothing is connected.
		menu.findViewById(R.id.profile_view_twitter_layout).performClick();
		MenuHarness.await("the refusal", () -> "Failed to connect with Twitter".equals(ShadowToast.getTextOfLatestToast()));
		// The refused attempt must leave social_identities empty on the server.
		assertEquals(0, profile().getJSONArray("social_identities").length());

		// With the grant 4242-tok, the test expects the server to store twitter as 4242 and the
		// screen to show @4242.
		SocialAuthAdapter.grantNextAuthorize(SocialAuthAdapter.Provider.TWITTER, new AccessGrant("4242-tok", "sec"));
		menu.findViewById(R.id.profile_view_twitter_layout).performClick();
		MenuHarness.await("the handle", () -> "@4242".equals(text(R.id.profile_view_twitter_value)));
		assertEquals("4242", profile().getString("twitter"));
		confirm(R.id.profile_view_twitter_layout);
		MenuHarness.await("Twitter gone", () -> !profile().has("twitter")
				&& menu.getString(R.string.btn_twitter_connect).equals(text(R.id.profile_view_twitter_value)));

		// An opened Facebook session with a test token is installed before the click, so
		// connecting has a session to use. After disconnecting, that active session must be closed
		// too.
		Session.openActiveSessionWithAccessToken(menu, AccessToken.createFromExistingAccessToken("fbtoken", null, null,
				AccessTokenSource.TEST_USER, null), null);
		menu.findViewById(R.id.profile_view_facebook_layout).performClick();
		MenuHarness.await("Facebook connected", () -> profile().has("facebook")
				&& profile().getString("facebook").equals(text(R.id.profile_view_facebook_value)));
		confirm(R.id.profile_view_facebook_layout);
		MenuHarness.await("Facebook gone", () -> !profile().has("facebook")
				&& menu.getString(R.string.btn_facebook_connect).equals(text(R.id.profile_view_facebook_value)));
		assertFalse(Session.getActiveSession().isOpened());
	}
}
