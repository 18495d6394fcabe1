package com.selsania.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.pusher.client.AuthorizationFailureException;
import com.pusher.client.channel.PrivateChannelEventListener;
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
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ChatMessagingSystemTest {

	private ApiServer server;
	private String room;
	private MessagingSystem chat;
	private final List<String> received = new ArrayList<String>();
	private final List<Boolean> available = new ArrayList<Boolean>();

	@Before
	public void setUp() throws Exception {
		server = new ApiServer(0);
		server.start();
		ChatDriver.pointApiAt(server);
		room = ChatDriver.guestRoom();
		chat = MessagingSystem.getInstance();
		chat.addMessageReceiver((author, body) -> received.add(author + ": " + body));
		chat.addStatusListener(available::add);
		chat.subscribe(room);
		ChatDriver.detach();
	}

	@After
	public void tearDown() throws Exception {
		ChatDriver.dispose();
		server.stop();
	}

	private static void state(ConnectionState from, ConnectionState to) {
		MessagingSystem.getInstance().onConnectionStateChange(new ConnectionStateChange(from, to));
	}

	@Test
	public void authorizerGetsTheStandInsSignatureForTheRoomsChannelsOnly() throws Exception {
		APIServices api = APIServices.getInstance();
		JSONAuthorizer authorizer = new JSONAuthorizer(api.getAPIUrl(), api.getSession());
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(server.getPusherSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		for (String channel : new String[] {"private-" + room, "private-channel-" + room}) {
			StringBuilder sig = new StringBuilder();
			for (byte b : mac.doFinal(("123.456:" + channel).getBytes(StandardCharsets.UTF_8)))
				sig.append(String.format("%02x", b));
			assertEquals(server.getPusherKey() + ":" + sig,
					new JSONObject(authorizer.authorize(channel, "123.456")).getString("auth"));
		}
		try {
			authorizer.authorize("private-someone-elses-room", "123.456");
			fail("foreign room authorized");
		} catch (AuthorizationFailureException expected) {
		}
	}

	@Test
	public void subscribeJoinsTheRoomsPrivateAndGroupChannels() throws Exception {
		assertNotNull(ChatDriver.pusher().getPrivateChannel("private-" + room));
		assertNotNull(ChatDriver.pusher().getPrivateChannel("private-channel-" + room));
		chat.subscribe(room); // same room again: only the state is reported
		assertEquals(List.of(false), available);
	}

	@Test
	public void bothPayloadShapesReachTheReceivers() throws Exception {
		PrivateChannelEventListener direct = ChatDriver.listener("privateChannel");
		direct.onEvent("private-" + room, "client-message-sent",
				"{\"chat_messages\":{\"message\":\"hi\",\"author\":{\"display_name\":\"Ann\"}}}");
		direct.onEvent("private-" + room, "client-message-sent", "{\"chat_messages\":{\"message\":\"yo\",\"author\":{}}}");
		direct.onEvent("private-" + room, "client-message-sent", "{\"chat_messages\":{\"author\":{\"display_name\":\"Ann\"}}}");
		direct.onEvent("private-" + room, "other-event", "{\"chat_messages\":{\"message\":\"no\"}}");
		ChatDriver.listener("groupChannel").onEvent("private-channel-" + room, "client-message-sent",
				"{\"author_identity\":\"Bob\",\"body\":\"hello all\"}");

		assertEquals(List.of("Ann: hi", "unknown: yo", "Bob: hello all"), received);
	}

	@Test
	public void statusFollowsTheSubscriptionAndTheConnection() throws Exception {
		ChatDriver.listener("privateChannel").onSubscriptionSucceeded("private-channel-" + room);
		ChatDriver.listener("privateChannel").onSubscriptionSucceeded("private-" + room);
		state(ConnectionState.CONNECTED, ConnectionState.DISCONNECTING);
		state(ConnectionState.DISCONNECTING, ConnectionState.DISCONNECTED);
		assertEquals(List.of(true, false, false), available);
	}

	@Test
	public void aLostConnectionIsRetriedAfterFiveSecondsWhenReconnectIsOn() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		state(ConnectionState.CONNECTED, ConnectionState.DISCONNECTED);
		assertEquals(0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());

		chat.setReconnect(true);
		state(ConnectionState.CONNECTED, ConnectionState.DISCONNECTED);
		assertEquals(SystemClock.uptimeMillis() + 5000,
				shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5)); // connect() runs
		assertEquals(0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
	}

	@Test
	public void sendPutsTheMessageOnThePrivateChannelOnceSubscribedAndConnected() throws Exception {
		PrivateChannelEventListener direct = ChatDriver.listener("privateChannel");
		List<String[]> sent = ChatDriver.recordTriggers(room);
		try {
			chat.send("too early", true);
			fail("sent before the subscription");
		} catch (IllegalStateException expected) {
		}
		direct.onSubscriptionSucceeded("private-" + room);
		state(ConnectionState.CONNECTING, ConnectionState.CONNECTED);
		chat.send("hello", true);

		assertEquals(1, sent.size());
		assertEquals("client-message-sent", sent.get(0)[0]);
		JSONObject msg = new JSONObject(sent.get(0)[1]).getJSONObject("chat_messages");
		assertEquals("hello", msg.getString("message"));
		assertEquals(System.currentTimeMillis() / 1000.0, msg.getDouble("timestamp"), 300);
		JSONObject author = msg.getJSONObject("author");
		assertEquals(Selsania.loggedInUser.getDisplayName(), author.getString("display_name"));
		assertEquals(Selsania.loggedInUser.getUserID(), author.getString("id"));
		assertTrue(author.getBoolean("currently_streaming"));

		Selsania.loggedInUser = null;
		try {
			chat.send("anonymous", false);
			fail("sent without a user");
		} catch (NoValidUserExcpetion expected) {
		}
	}
}
