/*
 * Exercises the share dialogs on Robolectric activities. ShareDialog lists the installed apps that
 * accept plain-text ACTION_SEND and fires an intent at the tapped one. SelectedShareDialog opens a
 * Facebook feed dialog or a Twitter compose dialog and reports the outcome by toast. Fake apps are
 * registered in the shadow package manager before a dialog is shown, and the main looper is idled
 * so fragment transactions and toasts have run before the assertions. Two tests recreate the
 * activity to check that the filter, the message, the subject and an open Twitter dialog are
 * restored.
 */
package com.selsania.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import com.facebook.FacebookException;
import com.facebook.widget.WebDialog;
import com.selsania.R;
import com.selsania.util.SocialUtils;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.util.AccessGrant;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

	/**
	 * JUnit builds a new test instance per test, so each test gets its own host activity.
	 */
	private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

	@Before
	public void signOut() {
		// an earlier test's sign-in stays in the app's static Twitter adapter
		SocialUtils.removeLogin(host);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Registers an activity named pkg + ".Send" that resolves ACTION_SEND for text/plain.
	 * CATEGORY_DEFAULT is required for an implicit intent to match an activity. The app also gets
	 * an 8x8 bitmap icon that the dialog can draw as a thumbnail.
	 */
	private void textApp(String pkg) throws Exception {
		ComponentName send = new ComponentName(pkg, pkg + ".Send");
		shadowOf(host.getPackageManager()).addActivityIfNotPresent(send);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		shadowOf(host.getPackageManager()).addIntentFilterForActivity(send, filter);
		shadowOf(host.getPackageManager()).setApplicationIcon(pkg,
				new BitmapDrawable(host.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void listsTheTextAppsAndSendsTheMessageToTheOneTapped() throws Exception {
		textApp("org.example.mail");
		textApp("org.example.chat");
		ShareDialog dialog = new ShareDialog();
		// A null package filter lets both registered apps into the list, so the grid should hold
		// two entries.
		dialog.setPackageFilter(null);
		dialog.share("Watch me live", null, host.getFragmentManager(), "Selsania_share_url");
		idle();

		GridView grid = dialog.getView().findViewById(R.id.shareDialogThumblist);
		assertEquals(2, grid.getAdapter().getCount());
		// The row is built straight from the adapter, and its label is read so the intent's target
		// package can be compared with the app that was shown.
		android.view.View row = grid.getAdapter().getView(1, null, grid);
		String app = ((android.widget.TextView) row.findViewById(R.id.dialog_share_thumbnail_text)).getText().toString();
		assertTrue(app.startsWith("org.example."));
		grid.performItemClick(row, 1, 1);

		Intent sent = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(app, sent.getPackage());
		assertEquals("Watch me live", sent.getStringExtra(Intent.EXTRA_TEXT));
		// share() got a null subject, so the intent must carry no EXTRA_SUBJECT at all rather than
		// an empty one.
		assertFalse(sent.hasExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void withoutTextAppsTheEmptyNoticeShows() throws Exception {
		ShareDialog dialog = new ShareDialog();
		dialog.share("Watch me live", null, host.getFragmentManager(), "Selsania_share_url");
		idle();
		// With no matching app installed, the grid is absent from the dialog's view.
		assertNull(dialog.getView().findViewById(R.id.shareDialogThumblist));
	}

	@Test
	public void facebookFeedDialogReportsPostedOrFailed() throws Exception {
		// openFb shows a WebDialog. Its completion listener is called directly to simulate each
		// outcome.
		new SelectedShareDialog("I am live at ", "http://127.0.0.1/watch/1", false).openFb(host);
		WebDialog feed = (WebDialog) ShadowDialog.getLatestDialog();
		assertTrue(feed.isShowing());

		Bundle posted = new Bundle();
		posted.putString("post_id", "1_2");
		// A bundle with a post_id and no error counts as posted.
		feed.getOnCompleteListener().onComplete(posted, null);
		assertEquals("Story posted", ShadowToast.getTextOfLatestToast());
		// A null bundle plus a FacebookException counts as a failure.
		feed.getOnCompleteListener().onComplete(null, new FacebookException("offline"));
		assertEquals("Posting failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void twitterTweetsTheEditedTextOnlyAfterASignIn() throws Exception {
		new SelectedShareDialog("I am live at ", "http://127.0.0.1/watch/1", false).openTwitter(host);
		idle();
		android.app.Dialog twitter = ShadowDialog.getLatestDialog();
		EditText text = twitter.findViewById(R.id.socialshare_sharetext);
		// The editable text is the prefix joined directly to the URL. The prefix ends in a space,
		// so none is added between them.
		assertEquals("I am live at http://127.0.0.1/watch/1", text.getText().toString());

		twitter.findViewById(R.id.socialshare_sharebutton).performClick(); // the stand-in refuses
		idle();
		// With no sign-in granted, pressing share ends in the failure toast.
		assertEquals("Tweet failed or canceled", ShadowToast.getTextOfLatestToast());

		new SelectedShareDialog("I am live at ", "http://127.0.0.1/watch/1", false).openTwitter(host);
		idle();
		twitter = ShadowDialog.getLatestDialog();
		// With a grant queued for Twitter's next authorize, the same button ends in success, and
		// the dialog is dismissed.
		SocialAuthAdapter.grantNextAuthorize(SocialAuthAdapter.Provider.TWITTER, new AccessGrant("token", "secret"));
		twitter.findViewById(R.id.socialshare_sharebutton).performClick();
		idle();
		assertEquals("Tweet posted", ShadowToast.getTextOfLatestToast());
		assertFalse(twitter.isShowing());
	}

	@Test
	public void listsAnAppWhoseIconIsAnAdaptiveIcon() throws Exception {
		textApp("org.example.mail");
		// Replaces the bitmap icon with an AdaptiveIconDrawable, which is not a BitmapDrawable.
		// The app must still be listed.
		shadowOf(host.getPackageManager()).setApplicationIcon("org.example.mail",
				new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE), new ColorDrawable(Color.BLUE)));
		ShareDialog dialog = new ShareDialog();
		dialog.share("Watch me live", null, host.getFragmentManager(), "Selsania_share_url");
		idle();
		assertEquals(1, ((GridView) dialog.getView().findViewById(R.id.shareDialogThumblist)).getAdapter().getCount());
	}

	@Test
	public void afterARotationTheDialogStillSendsMessageAndSubjectToTheFilteredApps() throws Exception {
		textApp("org.example.mail");
		textApp("org.example.chat");
		ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
		ShareDialog dialog = new ShareDialog();
		// Only org.example.chat passes the filter, although two apps are registered.
		dialog.setPackageFilter(new ArrayList<>(Collections.singletonList("org.example.chat")));
		dialog.share("Watch me live", "Live now", screen.get().getFragmentManager(), "selsania_share_video");
		idle();
		// Recreation destroys the dialog. It is found again by its tag, and the filter, message
		// and subject it restored are then checked.
		screen.recreate();
		idle();

		ShareDialog restored = (ShareDialog) screen.get().getFragmentManager().findFragmentByTag("selsania_share_video");
		GridView grid = restored.getView().findViewById(R.id.shareDialogThumblist);
		assertEquals(1, grid.getAdapter().getCount());
		// Tapping the one remaining row must send both the text and the subject to the filtered
		// package.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent sent = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals("org.example.chat", sent.getPackage());
		assertEquals("Watch me live", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Live now", sent.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void theChooserAndItsTwitterDialogSurviveARotationAndTweet() throws Exception {
		ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
		new SelectedShareDialog("I am live at ", "http://127.0.0.1/watch/1", false)
				.show(screen.get().getFragmentManager(), "selsania_selectedshare_url");
		idle();
		android.app.DialogFragment chooser = (android.app.DialogFragment) screen.get().getFragmentManager().findFragmentByTag("selsania_selectedshare_url");
		((GridView) chooser.getView().findViewById(R.id.shareDialogThumblist)).performItemClick(null, 1, 1); // Twitter
		idle();
		screen.recreate();
		idle();

		// After recreation, the Twitter dialog is found by scanning the fragments for a
		// TwitterShareDialog and taking its Dialog.
		android.app.Dialog twitter = null;
		for (android.app.Fragment f : screen.get().getFragmentManager().getFragments())
			if (f instanceof SelectedShareDialog.TwitterShareDialog)
				twitter = ((android.app.DialogFragment) f).getDialog();
		EditText text = twitter.findViewById(R.id.socialshare_sharetext);
		assertEquals("I am live at http://127.0.0.1/watch/1", text.getText().toString());
		// Sign-in is granted only after the restore, so the tweet goes through the restored dialog
		// and its restored text.
		SocialAuthAdapter.grantNextAuthorize(SocialAuthAdapter.Provider.TWITTER, new AccessGrant("token", "secret"));
		twitter.findViewById(R.id.socialshare_sharebutton).performClick();
		idle();
		assertEquals("Tweet posted", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.get().getFragmentManager().getFragments().isEmpty()); // the chooser closed with it
	}
}
