/*
 * Tests MessagingSystem, the app's Pusher-based chat, against a local ApiServer and PusherServer.
 * setUp logs in a guest, subscribes the app to that guest's room and waits until it reports itself
 * available. It then adds a second Pusher client as a participant. The tests cover channel
 * authorization signatures and refused subscriptions, incoming messages in both payload shapes,
 * status reports when the connection is lost with reconnect off and on, and the JSON that send()
 * puts on the direct channel.
 */
package com.selsania.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.pusher.client.AuthorizationFailureException;
import com.pusher.client.Pusher;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.selsania.Selsania;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import server.ApiServer;
import server.PusherServer;

@RunWith(RobolectricTestRunner.class)
public class ChatMessagingSystemTest {

	private ApiServer server;
	private PusherServer pusherServer;
	private String room;
	private MessagingSystem chat;
	private Pusher participant;
	/**
	 * Each receiver callback is stored as "author: body".
	 */
	private final List<String> received = new CopyOnWriteArrayList<String>();
	/**
	 * Each status report is stored in order, true for available and false for unavailable.
	 */
	private final List<Boolean> available = new CopyOnWriteArrayList<Boolean>();
	private final List<String> heard = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = new ApiServer(0);
		server.start();
		pusherServer = ChatDriver.startChat(server);
		ChatDriver.pointApiAt(server);
		// The room belongs to the guest that guestRoom() logs in, so the later authorization and
		// send checks act as that user.
		room = ChatDriver.guestRoom();
		chat = MessagingSystem.getInstance();
		chat.addMessageReceiver((author, body) -> received.add(author + ": " + body));
		chat.addStatusListener(available::add);
		chat.subscribe(room);
		// Both conditions are awaited so that every test starts with the group channel joined, not
		// just a connection.
		ChatDriver.waitFor(() -> available.contains(true) && chat.isGroupChannelSubscribed());
		// The participant authorizes with the app's session, so it can only be created after
		// guestRoom() has made one.
		participant = ChatDriver.participant(pusherServer, room, heard);
	}

	@After
	public void tearDown() throws Exception {
		participant.disconnect();
		ChatDriver.dispose();
		pusherServer.stop();
		server.stop();
	}

	@Test
	public void authorizerGetsTheStandInsSignatureForTheRoomsChannelsOnly() throws Exception {
		APIServices api = APIServices.getInstance();
		JSONAuthorizer authorizer = new JSONAuthorizer(api.getAPIUrl(), api.getSession());
		Mac mac = Mac.getInstance("HmacSHA256");
		// Rebuilds the expected signature independently: HMAC-SHA256 with the server's Pusher
		// secret over "socketId:channel", hex-encoded and prefixed with the key.
		mac.init(new SecretKeySpec(server.getPusherSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		for (String channel : new String[] {"private-" + room, "private-channel-" + room}) {
			StringBuilder sig = new StringBuilder();
			// String.format("%02x") keeps the leading zero of each byte, so every byte becomes
			// exactly two hex digits.
			for (byte b : mac.doFinal(("123.456:" + channel).getBytes(StandardCharsets.UTF_8)))
				sig.append(String.format("%02x", b));
			assertEquals(server.getPusherKey() + ":" + sig,
					new JSONObject(authorizer.authorize(channel, "123.456")).getString("auth"));
		}
		try {
			// A channel outside the logged-in user's room must make authorize throw
			// AuthorizationFailureException.
			authorizer.authorize("private-someone-elses-room", "123.456");
			fail("foreign room authorized");
		} catch (AuthorizationFailureException expected) {
		}
	}

	@Test
	public void subscribeJoinsTheRoomsPrivateAndGroupChannels() throws Exception {
		assertTrue(ChatDriver.pusher().getPrivateChannel("private-" + room).isSubscribed());
		assertTrue(ChatDriver.pusher().getPrivateChannel("private-channel-" + room).isSubscribed());
		chat.subscribe(room); // same room again: only the state is reported
		assertEquals(List.of(true, true), available);
	}

	@Test
	public void aSubscriptionWithAWrongOrMissingAuthIsRefused() throws Exception {
		// The first answer carries the right key with a wrong signature, and the second has no
		// "auth" at all. Each must be refused.
		for (final String answer : new String[] {"{\"auth\":\"" + server.getPusherKey() + ":00ff\"}", "{}"}) {
			final List<String> errors = new CopyOnWriteArrayList<String>();
			// This client's authorizer ignores the channel and socket and returns the fixed
			// answer. The server alone decides whether to refuse it.
			Pusher intruder = ChatDriver.client(pusherServer, (channel, socket) -> answer);
			intruder.connect(new ConnectionEventListener() {
				public void onConnectionStateChange(ConnectionStateChange change) {
				}

				public void onError(String message, String code, Exception e) {
					errors.add(message);
				}
			});
			PrivateChannel channel = intruder.subscribePrivate("private-" + room, ChatDriver.participantListener(heard), "client-message-sent");
			ChatDriver.waitFor(() -> !errors.isEmpty());
			assertTrue(errors.get(0), errors.get(0).contains("refused"));
			assertFalse(channel.isSubscribed());
			intruder.disconnect();
		}
	}

	@Test
	public void bothPayloadShapesReachTheReceivers() throws Exception {
		ChatDriver.say(participant, "private-" + room, "{\"chat_messages\":{\"message\":\"hi\",\"author\":{\"display_name\":\"Ann\"}}}");
		ChatDriver.say(participant, "private-" + room, "{\"chat_messages\":{\"message\":\"yo\",\"author\":{}}}");
		// The third payload has no "message" and is expected to be dropped. That is why only three
		// receiver calls are awaited.
		ChatDriver.say(participant, "private-" + room, "{\"chat_messages\":{\"author\":{\"display_name\":\"Ann\"}}}");
		ChatDriver.say(participant, "private-channel-" + room, "{\"author_identity\":\"Bob\",\"body\":\"hello all\"}");

		ChatDriver.waitFor(() -> received.size() == 3);
		// An author object without display_name is reported as "unknown".
		assertEquals(List.of("Ann: hi", "unknown: yo", "Bob: hello all"), received);
	}

	@Test
	public void statusFollowsTheConnectionAndSendingNeedsIt() throws Exception {
		ChatDriver.pusher().disconnect();
		ChatDriver.waitFor(() -> available.size() == 3);
		assertEquals(List.of(true, false, false), available);
		// A next scheduled time of 0 means nothing is queued on the main looper, so no reconnect
		// was scheduled.
		assertEquals(0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()); // no retry
		try {
			chat.send("too late", true);
			fail("sent without a connection");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void aLostConnectionIsRetriedAfterFiveSecondsWhenReconnectIsOn() throws Exception {
		chat.setReconnect(true);
		long lost = SystemClock.uptimeMillis();
		ChatDriver.pusher().disconnect();
		ChatDriver.waitFor(() -> available.size() == 3);
		// Robolectric's SystemClock only moves when the looper is idled for a duration. The retry
		// therefore lands exactly 5000 ms after the time read before the disconnect.
		assertEquals(lost + 5000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());

		// Advancing the clock five seconds runs the scheduled connect(). The fourth status then
		// reports true.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // connect() runs
		ChatDriver.waitFor(() -> available.size() == 4);
		assertEquals(List.of(true, false, false, true), available);
		assertEquals(ConnectionState.CONNECTED, ChatDriver.pusher().getConnection().getState());
	}

	@Test
	public void sendPutsTheMessageOnThePrivateChannel() throws Exception {
		long before = System.currentTimeMillis();
		chat.send("hello", true);
		long after = System.currentTimeMillis();

		ChatDriver.waitFor(() -> heard.size() == 1);
		assertTrue(heard.get(0).startsWith("private-" + room + " "));
		JSONObject msg = new JSONObject(heard.get(0).substring(heard.get(0).indexOf(' ') + 1)).getJSONObject("chat_messages");
		assertEquals("hello", msg.getString("message"));
		double seconds = msg.getDouble("timestamp");
		// The timestamp is in seconds, with milliseconds as the fraction, and must fall between
		// the wall-clock readings taken around send().
		assertTrue(before + " " + seconds, before / 1000.0 <= seconds && seconds <= after / 1000.0);
		JSONObject author = msg.getJSONObject("author");
		assertEquals(Selsania.loggedInUser.getDisplayName(), author.getString("display_name"));
		assertEquals(Selsania.loggedInUser.getUserID(), author.getString("id"));
		// The second send() argument, true here, appears as the author's currently_streaming flag.
		assertTrue(author.getBoolean("currently_streaming"));

		Selsania.loggedInUser = null;
		try {
			// With loggedInUser cleared, send() throws NoValidUserExcpetion instead of publishing.
			chat.send("anonymous", false);
			fail("sent without a user");
		} catch (NoValidUserExcpetion expected) {
		}
	}
}
