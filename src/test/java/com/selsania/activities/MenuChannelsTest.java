package com.selsania.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsania.R;
import com.selsania.ui.MenuHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

/** The channel list, joining a channel and the user's own channel. */
@RunWith(RobolectricTestRunner.class)
public class MenuChannelsTest {
	private MenuHarness h;
	private MenuActivity menu;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		h = new MenuHarness();
		h.logIn("ann@mail.example");
		menu = h.showMenu();
		list = (ListView) menu.findViewById(R.id.invitation_list_view);
		// The adapter arrives after `showMenu` returns, so rows can only be read once it is set.
		MenuHarness.await("the channel list", () -> list.getAdapter() != null);
	}

	@After
	public void tearDown() {
		h.stop();
	}

	private String title(int position) {
		return ((TextView) MenuHarness.row(list, position).findViewById(R.id.invitationElementText)).getText().toString();
	}

	/**
	 * `peekNext…` leaves the intent queued while waiting, and `getNext…` then takes it, so a
	 * second call sees the next started activity. The request code must be 1002.
	 */
	private Intent startedStream() throws Exception {
		ShadowActivity shadow = shadowOf(menu);
		MenuHarness.await("MainActivity", () -> shadow.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1002, started.requestCode);
		return started.intent;
	}

	@Test
	public void listsChannelsAndJoinsOneByTapOrCode() throws Exception {
		// Three rows are expected: the user's own channel, then "Welcome to Selsania" and "City
		// Live".
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(menu.getString(R.string.my_chanel), title(0));
		assertEquals("ann@mail.example",
				((TextView) MenuHarness.row(list, 0).findViewById(R.id.invitationElementSubtext)).getText().toString());
		assertEquals("Welcome to Selsania", title(1));
		assertEquals("City Live", title(2));
		ImageView image = (ImageView) MenuHarness.row(list, 2).findViewById(R.id.invitationElementBackground);
		// The image loads asynchronously, so the test waits until it is a bitmap whose first pixel
		// is the opaque ARGB colour 0xFF1565C0.
		MenuHarness.await("the channel image", () -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) == 0xFF1565C0);

		MenuHarness.row(list, 2).performClick();
		Intent stream = startedStream();
		// The channel extra carries the slug "city-live", while `channel_name` carries the shown
		// title.
		assertEquals("city-live", stream.getStringExtra("channel"));
		assertEquals("City Live", stream.getStringExtra("channel_name"));
		assertTrue(stream.getStringExtra("chat_room").startsWith("stream-"));
		assertNotNull(stream.getStringExtra("stream_name"));
		assertNotNull(stream.getStringExtra("stream_token"));

		// A closed channel is joined by its code.
		menu.findViewById(R.id.join_channel_link).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("team-7f3k");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Team Backstage", startedStream().getStringExtra("channel_name"));
	}

	@Test
	public void myChannelStartsASoloStream() throws Exception {
		MenuHarness.row(list, 0).performClick();
		Intent stream = startedStream();
		assertTrue(stream.getBooleanExtra("isSolo", false));
		// The user's own channel is started as a solo stream on the channel "private", with an
		// RTMP URL.
		assertEquals("private", stream.getStringExtra("channel"));
		assertTrue(stream.getStringExtra("chat_room").startsWith("stream-"));
		assertTrue(stream.getStringExtra("url").startsWith("rtmp://"));
	}

	@Test
	public void unknownCodeShowsTheServersMessage() throws Exception {
		menu.findViewById(R.id.join_channel_link).performClick();
		AlertDialog join = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(join).getView()).setText("nope");
		join.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The error dialog is recognised as a latest dialog that is no longer the join dialog.
		MenuHarness.await("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != join);
		assertEquals("There is no channel with the code nope.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A rejected code must not start any activity.
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void offlineShowsTheNoticeIgnoresTapsAndReloadsWhenBack() throws Exception {
		View notice = menu.findViewById(R.id.invitation_networkStatusNotifyLayout);
		assertEquals(View.GONE, notice.getVisibility());
		MenuHarness.network(false);
		// The notice is asserted without waiting, so going offline must show it synchronously.
		assertEquals(View.VISIBLE, notice.getVisibility());
		MenuHarness.row(list, 1).performClick();
		MenuHarness.row(list, 0).performClick();
		// A check that nothing started can't be awaited, so the test sleeps 300 ms and idles to
		// give any late start a chance to appear.
		Thread.sleep(300);
		MenuHarness.idle();
		assertNull(shadowOf(menu).getNextStartedActivityForResult());

		// Back online, the list is fetched again (a new adapter).
		Object before = list.getAdapter();
		MenuHarness.network(true);
		assertEquals(View.GONE, notice.getVisibility());
		MenuHarness.await("the reloaded list", () -> list.getAdapter() != before);
	}
}
