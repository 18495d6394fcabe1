/*
 * Tests the video lists of MenuActivity: entry 1 shows live and recent videos, entry 2 the
 * logged-in user's own videos, and entry 0 the channels. Each test logs in and puts data on the
 * server, either a started stream or an upload made through APIServices. It then opens a list
 * through the drawer and waits for the adapter to fill. Besides the rows, thumbnails and the
 * intents a row click starts, the tests check cleanup: leaving or refreshing a list must recycle
 * its thumbnails and remove its VideolistAdapter from NetworkStateReceiver's listeners, which are
 * read by reflection.
 */
package com.selsania.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.selsania.R;
import com.selsania.ui.MenuHarness;
import com.selsania.ui.VideolistAdapter;
import com.selsania.util.APIServices;
import com.selsania.util.NetworkStateReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/** Live and recent videos, my videos, playing and sharing one. */
@RunWith(RobolectricTestRunner.class)
public class MenuVideosTest {
	private MenuHarness h;

	@Before
	public void setUp() throws Exception {
		h = new MenuHarness();
	}

	@After
	public void tearDown() {
		h.stop();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Compares the ARGB value of pixel (0, 0) exactly, with no tolerance.
	 */
	private static void awaitThumbnail(View row, int colour) throws Exception {
		ImageView image = (ImageView) row.findViewById(R.id.list_element_video_thumbnail);
		MenuHarness.await("a thumbnail", () -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) == colour);
	}

	/** Uploads a recorded video as FileUploadActivity does. */
	private void upload(String name) throws Exception {
		// Result collects the callback's outcome, so the asynchronous upload can be awaited before
		// the test goes on.
		final MenuHarness.Result r = new MenuHarness.Result();
		// These eight bytes are the whole upload body. Progress reports are ignored, and success
		// or error are handed to r.
		APIServices.getInstance().DataServices.uploadVideo(new ByteArrayInputStream(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}), name,
				new APIServices.ResponseCallbackProgress() {
					public void onProgress(int bytesWritten, int totalSize) {
					}

					public void onSuccess(Object response) {
						r.onSuccess(response);
					}

					public void onError(Throwable e, Object errorResponse) {
						r.onError(e, errorResponse);
					}
				});
		// Returns once one of the two callbacks has fired.
		r.await();
	}

	@Test
	public void listsLiveRecentAndOwnVideosPlaysAndSharesThem() throws Exception {
		h.logIn("bo@mail.example");
		// A solo stream started before the menu opens becomes the live entry; its hls_url is what
		// a tap must play.
		JSONObject live = h.post("/streams/start", new JSONObject("{\"options\":{\"is_solo\":true}}")).getJSONObject("streams");
		upload("holiday");
		MenuActivity menu = h.showMenu();
		ListView drawer = (ListView) menu.findViewById(R.id.menu_drawer_list);

		drawer.performItemClick(null, 1, 1);
		MenuHarness.idle();
		ListView list = (ListView) menu.findViewById(R.id.myvideo_list_list_view);
		// Expects exactly two rows: the live stream first and the uploaded video second.
		MenuHarness.await("live and recent videos", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		View liveRow = MenuHarness.row(list, 0);
		assertEquals(View.VISIBLE, liveRow.findViewById(R.id.list_element_video_live).getVisibility());
		assertEquals("Video from bo", text(liveRow, R.id.list_element_video_title));
		assertEquals("bo", text(liveRow, R.id.list_element_video_name));
		// The stored title carries a generated suffix, which is stripped before comparing; for
		// example, holiday_42.mp4 becomes holiday.
		assertEquals("holiday", text(MenuHarness.row(list, 1), R.id.list_element_video_title).replaceAll("_\\d+\\.mp4$", ""));
		awaitThumbnail(liveRow, 0xFFC62828);

		// A tap plays the live stream.
		liveRow.performClick();
		Intent play = shadowOf(menu).getNextStartedActivity();
		// The url extra holds the address URL-encoded in UTF-8, while the player must set the
		// decoded address on its VideoView.
		assertEquals(URLEncoder.encode(live.getString("hls_url"), "utf-8"), play.getStringExtra("url"));
		VideoplayerActivity player = Robolectric.buildActivity(VideoplayerActivity.class, play).setup().get();
		assertEquals(live.getString("hls_url"),
				shadowOf((VideoView) player.findViewById(R.id.videoplayer_video)).getVideoURIString());

		// The share button offers the share dialog.
		MenuHarness.row(list, 1).findViewById(R.id.list_element_video_share).performClick();
		MenuHarness.idle();
		// Only the fragment's tag is checked, not its contents.
		assertNotNull(menu.getFragmentManager().findFragmentByTag("selsania_share_video"));

		// My videos: the one recorded video (the live stream isn't one yet).
		drawer.performItemClick(null, 2, 2);
		MenuHarness.idle();
		ListView mine = (ListView) menu.findViewById(R.id.myvideo_list_list_view);
		MenuHarness.await("my videos", () -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1);
		View row = MenuHarness.row(mine, 0);
		// In this list the name view is GONE.
		assertEquals(View.GONE, row.findViewById(R.id.list_element_video_name).getVisibility());
		awaitThumbnail(row, 0xFF455A64);
		row.performClick();
		// The own video's address arrives encoded; decoded, it must end in .mp4.
		assertTrue(URLDecoder.decode(shadowOf(menu).getNextStartedActivity().getStringExtra("url"), "utf-8").endsWith(".mp4"));
	}

	@Test
	public void leavingMyVideosFreesTheThumbnailsAndTheNetworkListener() throws Exception {
		h.logIn("bo@mail.example");
		upload("holiday");
		MenuActivity menu = h.showMenu();
		ListView drawer = (ListView) menu.findViewById(R.id.menu_drawer_list);
		drawer.performItemClick(null, 2, 2);
		MenuHarness.idle();
		ListView mine = (ListView) menu.findViewById(R.id.myvideo_list_list_view);
		MenuHarness.await("my videos", () -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1);
		View row = MenuHarness.row(mine, 0);
		awaitThumbnail(row, 0xFF455A64);
		// The bitmap is kept so its state can be checked after the list has been replaced.
		Bitmap thumbnail = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.list_element_video_thumbnail)).getDrawable()).getBitmap();

		drawer.performItemClick(null, 0, 0); // the channels replace my videos
		MenuHarness.idle();
		// Replacing my videos must recycle the thumbnail bitmaps the list loaded and unregister
		// its adapter from the network receiver.
		assertTrue(thumbnail.isRecycled());
		for (Object listener : networkListeners())
			assertFalse(listener instanceof VideolistAdapter);
	}

	private static Collection<?> networkListeners() throws Exception {
		// Reads NetworkStateReceiver's private listeners field by reflection, so the tests can see
		// which adapters are still registered.
		Field listeners = NetworkStateReceiver.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		return (Collection<?>) listeners.get(NetworkStateReceiver.getInstance());
	}

	@Test
	public void refreshingTheRecentVideosFreesTheAdapterItReplaces() throws Exception {
		h.logIn("bo@mail.example");
		MenuActivity menu = h.showMenu();
		((ListView) menu.findViewById(R.id.menu_drawer_list)).performItemClick(null, 1, 1);
		MenuHarness.idle();
		ListView list = (ListView) menu.findViewById(R.id.myvideo_list_list_view);
		MenuHarness.await("recent videos", () -> list.getAdapter() != null);
		Object first = list.getAdapter();
		// Takes the refresh listener from SwipeRefreshLayout's private mListener field and calls
		// it directly, which starts a refresh without a swipe.
		Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
		refresh.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) refresh.get(menu.findViewById(R.id.myvideo_list_container))).onRefresh();
		// Waits for a new adapter instance; the replaced one must then be gone from the network
		// listeners.
		MenuHarness.await("refreshed videos", () -> list.getAdapter() != first);
		assertFalse(networkListeners().contains(first));
	}

	@Test
	public void aRecycledRowTakesALiveVideoWithoutDateOrNumericDuration() throws Exception {
		h.logIn("bo@mail.example");
		MenuActivity menu = h.showMenu();
		// Builds the adapter directly with two items: a recorded one with a numeric duration of
		// 65, and a live one with no date whose duration is the text live.
		VideolistAdapter adapter = new VideolistAdapter(menu, new ArrayList<>(Arrays.asList(
				new JSONObject("{\"title\":\"old\",\"url\":\"http://127.0.0.1/old.mp4\",\"duration\":65}"),
				new JSONObject("{\"title\":\"now\",\"live\":true,\"hls_url\":\"http://127.0.0.1/now.m3u8\",\"duration\":\"live\"}"))), false);
		ListView list = new ListView(menu);
		// The row built for position 0 is passed as convertView to position 1, so that row is
		// reused. The duration must read 00:00 for the text value, and a click must play the live
		// item's hls_url, not the url of the row's earlier item.
		View row = adapter.getView(1, adapter.getView(0, null, list), list);
		assertEquals("00:00", text(row, R.id.list_element_video_duration));
		row.performClick();
		assertEquals(URLEncoder.encode("http://127.0.0.1/now.m3u8", "utf-8"), shadowOf(menu).getNextStartedActivity().getStringExtra("url"));
	}
}
