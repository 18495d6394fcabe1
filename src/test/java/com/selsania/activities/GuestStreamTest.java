/*
 * Tests the start screen's guest-stream button, which should start MainActivity with extras for a
 * solo guest stream that the server also lists as live. One test adds an extra route to the
 * running ApiServer so that the chat-rooms call answers with an empty object. Another test points
 * the API URL at a port nothing listens on, then at the real server, to check that a second click
 * still works. The helpers `started`, `call`, `hello`, `waitFor` and the `server` and `app` fields
 * come from StandInTest.
 */
package com.selsania.activities;

import static org.junit.Assert.*;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.selsania.R;
import com.selsania.Selsania;
import com.selsania.util.PreferenceEnum;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import server.ApiServer;

public class GuestStreamTest extends StandInTest {

	@Test
	public void guestStreamOpensMainActivityWithItsStreamAndChatRoom() throws Exception {
		StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
		start.findViewById(R.id.startscreen_guest_stream).performClick();
		Intent main = started(MainActivity.class);

		assertEquals("rtmp://127.0.0.1:1935/live", main.getStringExtra("url"));
		assertTrue(main.getBooleanExtra("isSolo", false));
		assertTrue(main.getBooleanExtra("is_guest", false));
		assertEquals("My Channel", main.getStringExtra("channel_name"));
		String token = main.getStringExtra("stream_token");
		// The shareable link must end in `/watch/<token>`, so it names the same stream token the
		// intent carries.
		assertTrue(main.getStringExtra("shareable_url").endsWith("/watch/" + token));
		// the stand-in knows the guest's live stream, its chat room and its creator
		JSONObject live = call("/streams/get_live", new JSONObject().put("session", hello())).getJSONArray("streams").getJSONObject(0);
		assertEquals(token, live.getString("token"));
		// The creator's id matching the logged-in user shows that the guest click also left
		// `Selsania.loggedInUser` set.
		assertEquals(live.getJSONObject("creator").getString("id"), Selsania.loggedInUser.getUserID());
		assertFalse(main.getStringExtra("stream_name").isEmpty());
		assertTrue(main.getStringExtra("chat_room").startsWith("stream-"));
	}

	@Test
	public void chatRoomAnswerWithoutChatMessagesStillOpensTheStream() throws Exception {
		// `http` is a private field of ApiServer, so reflection is the only way here to reach its
		// HttpServer and add a route.
		Field http = ApiServer.class.getDeclaredField("http");
		http.setAccessible(true);
		((HttpServer) http.get(server)).createContext("/chat_messages/rooms", ex -> {
			ex.getResponseHeaders().set("Content-Type", "application/json");
			// The length 2 matches the two bytes of "{}"; a different body needs a matching
			// length.
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("{}".getBytes());
			ex.close();
		});
		StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
		start.findViewById(R.id.startscreen_guest_stream).performClick();
		// An answer without chat messages still starts MainActivity, with `chat_room` as an empty
		// string rather than missing.
		assertEquals("", started(MainActivity.class).getStringExtra("chat_room"));
	}

	@Test
	public void failedSessionLetsTheGuestTryAgain() throws Exception {
		int closedPort;
		// Port 0 makes the OS pick a free port; closing the socket at once leaves a port that
		// refuses connections.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(PreferenceEnum.PREF_API_URL.getValue(), "http://127.0.0.1:" + closedPort).commit();
		StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
		start.findViewById(R.id.startscreen_guest_stream).performClick();
		// The first click's request is refused, and the wait ends once anything is logged under
		// the "API" tag.
		waitFor(() -> !ShadowLog.getLogsForTag("API").isEmpty()); // the refused hello

		// Restoring the real server URL before the second click checks that the failed attempt did
		// not block a retry.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(PreferenceEnum.PREF_API_URL.getValue(), server.getUrl()).commit();
		start.findViewById(R.id.startscreen_guest_stream).performClick();
		started(MainActivity.class);
	}
}
