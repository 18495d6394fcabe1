package com.selsania.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

	private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

	@Before
	public void signOut() {
		// an earlier test's sign-in stays in the app's static Twitter adapter
		SocialUtils.removeLogin(host);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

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
		dialog.setPackageFilter(null);
		dialog.share("Watch me live", null, host.getFragmentManager(), "Selsania_share_url");
		idle();

		GridView grid = dialog.getView().findViewById(R.id.shareDialogThumblist);
		assertEquals(2, grid.getAdapter().getCount());
		android.view.View row = grid.getAdapter().getView(1, null, grid);
		String app = ((android.widget.TextView) row.findViewById(R.id.dialog_share_thumbnail_text)).getText().toString();
		assertTrue(app.startsWith("org.example."));
		grid.performItemClick(row, 1, 1);

		Intent sent = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(app, sent.getPackage());
		assertEquals("Watch me live", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(sent.hasExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void withoutTextAppsTheEmptyNoticeShows() throws Exception {
		ShareDialog dialog = new ShareDialog();
		dialog.share("Watch me live", null, host.getFragmentManager(), "Selsania_share_url");
		idle();
		assertNull(dialog.getView().findViewById(R.id.shareDialogThumblist));
	}

	@Test
	public void facebookFeedDialogReportsPostedOrFailed() throws Exception {
		new SelectedShareDialog("I am live at ", "http://127.0.0.1/watch/1", false).openFb(host);
		WebDialog feed = (WebDialog) ShadowDialog.getLatestDialog();
		assertTrue(feed.isShowing());

		Bundle posted = new Bundle();
		posted.putString("post_id", "1_2");
		feed.getOnCompleteListener().onComplete(posted, null);
		assertEquals("Story posted", ShadowToast.getTextOfLatestToast());
		feed.getOnCompleteListener().onComplete(null, new FacebookException("offline"));
		assertEquals("Posting failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void twitterTweetsTheEditedTextOnlyAfterASignIn() throws Exception {
		new SelectedShareDialog("I am live at ", "http://127.0.0.1/watch/1", false).openTwitter(host);
		idle();
		android.app.Dialog twitter = ShadowDialog.getLatestDialog();
		EditText text = twitter.findViewById(R.id.socialshare_sharetext);
		assertEquals("I am live at http://127.0.0.1/watch/1", text.getText().toString());

		twitter.findViewById(R.id.socialshare_sharebutton).performClick(); // the stand-in refuses
		idle();
		assertEquals("Tweet failed or canceled", ShadowToast.getTextOfLatestToast());

		new SelectedShareDialog("I am live at ", "http://127.0.0.1/watch/1", false).openTwitter(host);
		idle();
		twitter = ShadowDialog.getLatestDialog();
		SocialAuthAdapter.grantNextAuthorize(SocialAuthAdapter.Provider.TWITTER, new AccessGrant("token", "secret"));
		twitter.findViewById(R.id.socialshare_sharebutton).performClick();
		idle();
		assertEquals("Tweet posted", ShadowToast.getTextOfLatestToast());
		assertFalse(twitter.isShowing());
	}
}
