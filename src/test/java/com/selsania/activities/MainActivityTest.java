/*
 * Drives MainActivity as a guest stream opens it and checks its views, dialogs, settings
 * listeners, location updates, chronometer, chat and share pop-out. Before each test, `setUp`
 * starts a fresh ApiServer on a free port, clears the logged-in user and the APIServices
 * singleton, and points the API URL preference at the new server. `guestStart` clicks through the
 * start screen to get the intent, and `open` builds the screen from it. `liveStream` reads back
 * what the server recorded for a stream token, and `field` reads private fields of the screen.
 * `tearDown` disposes any chat singleton and then stops the server.
 */
package com.selsania.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pusher.client.Pusher;
import com.selsania.R;
import com.selsania.Selsania;
import com.selsania.ui.ChatFragment;
import com.selsania.ui.DeflatableLinearLayout;
import com.selsania.ui.ShareDialog;
import com.selsania.ui.StreamDebugInfoFragment;
import com.selsania.ui.StreamPreview;
import com.selsania.ui.VerticalSeekBar;
import com.selsania.util.ChatDriver;
import com.selsania.util.MessagingSystem;
import com.selsania.util.PreferenceEnum;

import net.lanvarel.nanoStream.streamer.AdaptiveBitrateControlSettings;
import net.lanvarel.nanoStream.streamer.NanostreamEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.ApiServer;
import server.PusherServer;

/**
 * The streaming screen as the start screen opens it. Its onCreate meets the licence refusal and
 * the screen opens without the engine; the tests go on from that point.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The Robolectric application supplies both the default preferences and the system services
	 * the tests configure.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A new server is made for each test; port 0 lets the OS pick a free port, which `getUrl` then
	 * reports.
	 */
	private ApiServer server;
	/**
	 * Kept so lifecycle tests can pause, stop, restart and resume the same activity instance.
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		server = new ApiServer(0);
		server.start();
		Selsania.loggedInUser = null;
		// APIServices keeps a static singleton across tests, and clearing it by reflection drops
		// the instance the previous test built.
		Field api = com.selsania.util.APIServices.class.getDeclaredField("singleton");
		api.setAccessible(true);
		api.set(null, null); // its settings listener sat on the previous test's preferences
		// `commit` writes synchronously, so the URL is in place before any activity is built.
		prefs().edit().putString(PreferenceEnum.PREF_API_URL.getValue(), server.getUrl()).commit();
	}

	@After
	public void tearDown() throws Exception {
		disposeChat();
		server.stop();
	}

	/** Drops the chat singleton a test made, so the next one starts without it. */
	static void disposeChat() throws Exception {
		Field f = MessagingSystem.class.getDeclaredField("singleton");
		f.setAccessible(true);
		// Reads the static field directly, so a test that never created a chat singleton leaves
		// nothing to dispose.
		if (f.get(null) != null)
			MessagingSystem.getInstance().dispose();
	}

	private android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Polls up to 500 times with 20 ms sleeps, which is about 10 s plus idle time. Each round
	 * idles the main looper, so callbacks posted from background threads are delivered before the
	 * condition is checked. If the condition never holds, the test fails with "timed out".
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** The start screen's guest button, up to the intent it starts the streaming screen with. */
	private Intent guestStart() throws Exception {
		StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
		// Calls the click handler directly with a null view instead of clicking the button.
		start.startGuestStream(null);
		// A one-element array lets the lambda store the intent, since captured locals must be
		// effectively final.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(start).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	/** Opens the screen, up to resumed, without the engine that the licence refusal withholds. */
	private MainActivity open(Intent intent) {
		// `setup` runs create, start and resume; the idle then runs whatever those steps posted.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private static Object field(Object owner, String name) throws Exception {
		// `getDeclaredField` searches only the runtime class itself, so a field declared in a
		// superclass is not found.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/**
	 * POSTs the current session as JSON to `/streams/get_live`, scans the returned array for the
	 * matching token and returns that entry, or null if none matches.
	 */
	private JSONObject liveStream(String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/streams/get_live").openConnection();
		// Enabling output makes HttpURLConnection send a POST with the body written below.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(new JSONObject().put("session", com.selsania.util.APIServices.getInstance().getSession())
					.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			org.json.JSONArray streams = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("streams");
			for (int i = 0; i < streams.length(); i++)
				if (streams.getJSONObject(i).getString("token").equals(token))
					return streams.getJSONObject(i);
		}
		return null;
	}

	@Test
	public void guestStreamStartMeetsTheLicenceRefusal() throws Exception {
		Intent intent = guestStart();
		assertNotNull(intent.getStringExtra("stream_token"));
		assertFalse(intent.getStringExtra("chat_room").isEmpty());

		MainActivity screen = open(intent);

		// The toast text is passed as the assertion message, so a failure shows what was actually
		// toasted.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
				.contains("License check failed - License invalid"));
		assertEquals(app.getString(R.string.my_chanel),
				((TextView) screen.findViewById(R.id.streamTitleText)).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.zoom_seekbar).getVisibility());
	}

	@Test
	public void layoutHasTheViewsAndHandlersTheScreenNames() throws Exception {
		MainActivity screen = open(guestStart());
		assertTrue(screen.findViewById(R.id.zoom_plus) instanceof ImageView);
		assertTrue(screen.findViewById(R.id.zoom_minus) instanceof ImageView);
		assertTrue(screen.findViewById(R.id.zoom_seekbar) instanceof VerticalSeekBar);
		assertTrue(screen.findViewById(R.id.stream_connection_status) instanceof TextView);
		assertTrue(screen.findViewById(R.id.stream_connection_status_layout) instanceof ViewFlipper);
		assertTrue(screen.findViewById(R.id.network_status) instanceof TextView);
		assertTrue(screen.findViewById(R.id.network_status_overlay) instanceof LinearLayout);
		assertTrue(screen.findViewById(R.id.surface) instanceof StreamPreview);
		assertTrue(screen.getFragmentManager().findFragmentById(R.id.stream_debug_fragment) instanceof StreamDebugInfoFragment);
		assertTrue(screen.getFragmentManager().findFragmentById(R.id.main_chat_view) instanceof ChatFragment);
		assertNotNull(screen.findViewById(R.id.qualityView));
		assertNotNull(screen.findViewById(R.id.chatStackLayout));

		// The path is relative to the working directory, so this test must run from the module
		// root.
		String layout = new String(Files.readAllBytes(Paths.get("src/main/res/layout/activity_main.xml")), StandardCharsets.UTF_8);
		// Captures each handler name from `android:onClick` and `app:deflater_onClick`.
		// `getMethod` throws if MainActivity lacks a public method of that name taking a View,
		// which fails the test.
		Matcher m = Pattern.compile("(?:android:onClick|app:deflater_onClick)=\"(\\w+)\"").matcher(layout);
		int handlers = 0;
		while (m.find()) {
			MainActivity.class.getMethod(m.group(1), View.class);
			handlers++;
		}
		// Every matched attribute is counted, duplicates included, so adding or removing a handler
		// in the layout changes this count of 16.
		assertEquals(16, handlers);
	}

	@Test
	@Config(qualifiers = "land")
	public void titleDialogSendsTheTitleToTheServer() throws Exception {
		Intent intent = guestStart();
		MainActivity screen = open(intent);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Sunset at the lake");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		String token = intent.getStringExtra("stream_token");
		// Polls the server until the stream's recorded title matches; any exception becomes an
		// AssertionError and ends the wait at once.
		waitFor(() -> {
			try {
				return "Sunset at the lake".equals(liveStream(token).optString("title"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals("Sunset at the lake", ((TextView) screen.findViewById(R.id.streamTitleText)).getText().toString());
	}

	@Test
	public void statusReportCarriesTimeAndTheGpsFixOnceGpsUploadIsSwitchedOn() throws Exception {
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With the network provider off and GPS on, the only fix the screen can read is the GPS
		// one at 52.52, 13.40.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.52);
		fix.setLongitude(13.40);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// GPS upload starts off, and it is switched on only after the screen is open, so the
		// report depends on the screen reacting to the change.
		prefs().edit().putBoolean(PreferenceEnum.PREF_GPS_UPLOAD.getValue(), false).commit();
		Intent intent = guestStart();
		MainActivity screen = open(intent);

		System.gc(); // the settings listener must outlive a collection
		prefs().edit().putBoolean(PreferenceEnum.PREF_GPS_UPLOAD.getValue(), true).commit();
		((Runnable) field(screen, "sendStatus")).run();

		String token = intent.getStringExtra("stream_token");
		JSONObject[] metadata = new JSONObject[1];
		waitFor(() -> {
			try {
				return (metadata[0] = liveStream(token).optJSONObject("metadata")) != null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Expects a four-digit year, month, day, `T`, hours and minutes, then `Z`, with no
		// seconds.
		assertTrue(metadata[0].getString("time").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\dZ"));
		assertEquals(52.52, metadata[0].getJSONObject("gps").getDouble("latitude"), 1e-9);
		assertEquals(13.40, metadata[0].getJSONObject("gps").getDouble("longitude"), 1e-9);
	}

	@Test
	public void locationUpdatesStopWithTheScreenAndResumeOnItsReturn() throws Exception {
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		MainActivity screen = open(guestStart());
		// The activity itself is registered as the location listener, which is why it is looked up
		// in the listener list.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(screen));

		controller.pause().stop(); // the user leaves the app
		assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(screen));
		// This restart-start-resume order is the sequence Android runs when the user comes back.
		controller.restart().start().resume();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(screen));
	}

	@Test
	public void debugSettingShowsTheStatisticsEvenWhileSettingsCoverTheScreen() throws Exception {
		// Debug mode is off when the screen opens, so the statistics fragment starts hidden.
		prefs().edit().putBoolean(PreferenceEnum.PREF_DEBUG_MODE.getValue(), false).commit();
		MainActivity screen = open(guestStart());
		android.app.Fragment debug = screen.getFragmentManager().findFragmentById(R.id.stream_debug_fragment);
		assertTrue(debug.isHidden());

		controller.saveInstanceState(new Bundle()); // Settings open on top
		prefs().edit().putBoolean(PreferenceEnum.PREF_DEBUG_MODE.getValue(), true).commit();
		// Idling lets the work posted by the preference listener run before the fragment's
		// visibility is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(debug.isHidden());
	}

	@Test
	public void restartBuildsTheEncoderFromTheChangedSettings() throws Exception {
		// With adaptive bitrate and the MP4 backup on when the screen opens, `mp4FilePath` must be
		// non-empty.
		prefs().edit().putBoolean(PreferenceEnum.PREF_ABC_MODE.getValue(), true)
				.putBoolean(PreferenceEnum.PREF_MP4_BACKUP.getValue(), true).commit();
		MainActivity screen = open(guestStart());
		assertFalse(((String) field(screen, "mp4FilePath")).isEmpty());

		prefs().edit().putBoolean(PreferenceEnum.PREF_ABC_MODE.getValue(), false)
				.putBoolean(PreferenceEnum.PREF_MP4_BACKUP.getValue(), false).commit();
		// `onRestart` is called directly, so the encoder settings are rebuilt from the preferences
		// just changed.
		screen.onRestart(); // back from Settings

		assertEquals(AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.DISABLED,
				((AdaptiveBitrateControlSettings) field(screen, "abcSettings")).GetMode());
		assertEquals("", field(screen, "mp4FilePath"));
	}

	@Test
	public void shownTimeCountsOnlyStreamedTimeOverTwoOutages() throws Exception {
		MainActivity screen = open(guestStart());
		android.widget.Chronometer time = screen.findViewById(R.id.elapsedTime);
		// The clock advances to 10, 15, 35 and 40 s, and an event goes out at each of those times.
		// The events at 10 s and 35 s carry 2, and those at 15 s and 40 s carry 0. After 3 more
		// seconds the expected 33 s equals 10 + 20 + 3, the time outside the two 5 s gaps.
		int[] seconds = {10, 5, 20, 5}; // streamed, out, streamed again, out again
		for (int i = 0; i < seconds.length; i++) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds[i]));
			screen.onNanostreamEvent(new NanostreamEvent(0, i % 2 == 0 ? 2 : 0, 0, 0, 0, 0));
		}
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		// Calling the tick listener directly updates the text without waiting for the
		// chronometer's own tick.
		time.getOnChronometerTickListener().onChronometerTick(time);
		assertEquals("00:00:33", time.getText().toString());
	}

	@Test
	public void chatMessageShowsInTheBubbleAndTheChat() throws Exception {
		PusherServer pusherServer = ChatDriver.startChat(server);
		Intent start = guestStart();
		String room = start.getStringExtra("chat_room");
		MainActivity screen = open(start);
		// Waits until the screen's group channel is subscribed, so the participant's message has a
		// listener.
		waitFor(MessagingSystem.getInstance()::isGroupChannelSubscribed);
		Pusher participant = ChatDriver.participant(pusherServer, room, new ArrayList<String>());

		// The participant speaks on the room's channel, named `private-channel-` plus the room.
		ChatDriver.say(participant, "private-channel-" + room, "{\"author_identity\":\"Ann\",\"body\":\"hello\"}");
		View bubble = screen.findViewById(R.id.chat_message_bubble);
		waitFor(() -> bubble.getVisibility() == View.VISIBLE);
		assertTrue(bubble.getBackground() instanceof com.selsania.ui.ChatBubbleDrawable);
		// Drawing the bubble's background onto a 440×160 bitmap runs its draw code.
		bubble.getBackground().setBounds(0, 0, 440, 160);
		bubble.getBackground().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(440, 160,
				android.graphics.Bitmap.Config.ARGB_8888)));
		// The bubble shows "Ann : hello" with spaces around the colon, while the chat line below
		// uses "Ann: hello".
		assertEquals("Ann : hello", ((TextView) screen.findViewById(R.id.chat_message_bubble_text)).getText().toString());
		assertEquals(300, shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		ViewGroup chat = screen.findViewById(R.id.chatStackLayout);
		assertEquals("Ann: hello", ((TextView) chat.getChildAt(chat.getChildCount() - 1)).getText().toString());

		// the device's own message coming back shows no bubble; the second copy arrives after the
		// screen has dealt with the first
		bubble.setVisibility(View.INVISIBLE);
		MessagingSystem.getInstance().setLastSend("mine");
		// Counting lines before the two sends lets the wait know when both copies have reached the
		// chat.
		int lines = chat.getChildCount();
		for (int i = 0; i < 2; i++)
			ChatDriver.say(participant, "private-channel-" + room, "{\"author_identity\":\"Me\",\"body\":\"mine\"}");
		waitFor(() -> chat.getChildCount() == lines + 2);
		assertEquals(View.INVISIBLE, bubble.getVisibility());
		participant.disconnect();
		pusherServer.stop();
	}

	@Test
	public void sharePopOutOpensTheShareDialog() throws Exception {
		MainActivity screen = open(guestStart());
		DeflatableLinearLayout share = screen.findViewById(R.id.main_share_layout);
		share.getChildAt(0).performClick(); // inflate icon (start_position 0)
		// After the inflate click, the child at index 2 must be visible; clicking it should add
		// the ShareDialog tagged "Selsania_share_url".
		View other = share.getChildAt(2);
		assertEquals(View.VISIBLE, other.getVisibility());
		other.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.getFragmentManager().findFragmentByTag("Selsania_share_url") instanceof ShareDialog);
	}
}
