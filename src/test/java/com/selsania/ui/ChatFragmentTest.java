/*
 * Drives a ChatFragment on a Robolectric activity against a local ApiServer and PusherServer, with
 * a second Pusher client acting as the other participant. setUp logs in a guest, opens their room
 * and attaches the fragment. The tests then wait on the send button's enabled state before the
 * participant joins. They check incoming lines in both payload shapes, behaviour after the
 * connection drops or the screen is recreated, and the results of a send: the local echo, the
 * payload the participant hears, and the failure toast.
 */
package com.selsania.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pusher.client.Pusher;
import com.selsania.R;
import com.selsania.Selsania;
import com.selsania.util.ChatDriver;
import com.selsania.util.MessagingSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.ApiServer;
import server.PusherServer;

/** ChatFragment talks to a second participant over the Pusher stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

	private ApiServer server;
	private PusherServer pusherServer;
	private String room;
	private ActivityController<Activity> controller;
	private Activity host;
	private Pusher participant;
	/**
	 * Holds each message the participant receives as "channel data". It is a copy-on-write list
	 * because the Pusher client appends from its own thread while waitFor reads it on the test
	 * thread.
	 */
	private final List<String> heard = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = new ApiServer(0);
		server.start();
		pusherServer = ChatDriver.startChat(server);
		ChatDriver.pointApiAt(server);
		room = ChatDriver.guestRoom();
		// The room name reaches the screen only through the host's intent, under the extra
		// "chat_room".
		controller = Robolectric.buildActivity(Activity.class, new Intent().putExtra("chat_room", room)).setup();
		host = controller.get();
		// commitNow attaches the fragment synchronously, so its views exist before any test looks
		// them up by id.
		host.getFragmentManager().beginTransaction().add(android.R.id.content, new ChatFragment()).commitNow();
	}

	@After
	public void tearDown() throws Exception {
		// participant stays null when a test fails before joined() runs, so it is only
		// disconnected when it was created.
		if (participant != null)
			participant.disconnect();
		ChatDriver.dispose();
		pusherServer.stop();
		server.stop();
	}

	private String lastLine() {
		LinearLayout lines = host.findViewById(R.id.chatStackLayout);
		// Returns null for an empty stack; otherwise returns the text of the newest line, which is
		// the last child view.
		return lines.getChildCount() == 0 ? null : ((TextView) lines.getChildAt(lines.getChildCount() - 1)).getText().toString();
	}

	private void send(String text) {
		((EditText) host.findViewById(R.id.chat_controls_Input)).setText(text);
		host.findViewById(R.id.chat_controls_sendButton).performClick();
		// Runs whatever the click posted to the main looper, so the new line or toast is in place
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void joined() throws Exception {
		// The send button becomes enabled once the fragment's chat is connected, so the
		// participant only joins a room the app already sits in.
		ChatDriver.waitFor(() -> host.findViewById(R.id.chat_controls_sendButton).isEnabled());
		participant = ChatDriver.participant(pusherServer, room, heard);
	}

	@Test
	public void showsIncomingMessagesOnceTheRoomIsJoinedAndClosesWithTheConnection() throws Exception {
		joined();
		ChatDriver.say(participant, "private-" + room,
				"{\"chat_messages\":{\"message\":\"welcome\",\"author\":{\"display_name\":\"Ann\"}}}");
		ChatDriver.waitFor(() -> "Ann: welcome".equals(lastLine()));
		ChatDriver.say(participant, "private-channel-" + room, "{\"author_identity\":\"Bob\",\"body\":\"hello all\"}");
		ChatDriver.waitFor(() -> "Bob: hello all".equals(lastLine()));

		// Dropping the app's own Pusher client should disable the send button, and a send after
		// that gets a toast instead of a line.
		ChatDriver.pusher().disconnect();
		ChatDriver.waitFor(() -> !host.findViewById(R.id.chat_controls_sendButton).isEnabled());
		send("hi");
		assertEquals("Sorry, the chat is not connected yet.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRecreatedScreenAloneShowsNewMessages() throws Exception {
		joined();
		LinearLayout oldLines = host.findViewById(R.id.chatStackLayout);
		// After recreation, host refers to the new activity, so lastLine() reads the new
		// fragment's stack while oldLines keeps the discarded one.
		host = controller.recreate().get();
		ChatDriver.say(participant, "private-" + room,
				"{\"chat_messages\":{\"message\":\"again\",\"author\":{\"display_name\":\"Ann\"}}}");
		ChatDriver.waitFor(() -> "Ann: again".equals(lastLine()));
		// The discarded layout must have stayed empty, which shows the old fragment no longer
		// renders incoming messages.
		assertEquals(0, oldLines.getChildCount());
	}

	@Test
	public void sendReachesTheOtherParticipantOrSaysItFailed() throws Exception {
		joined();
		send("hello");
		assertEquals("Me: hello", lastLine());
		assertEquals("", ((EditText) host.findViewById(R.id.chat_controls_Input)).getText().toString());
		assertEquals("hello", MessagingSystem.getInstance().getLastSend());
		ChatDriver.waitFor(() -> heard.size() == 1);
		// The payload must go out on the direct "private-" channel, and its JSON must carry the
		// typed text as "message".
		assertTrue(heard.get(0), heard.get(0).startsWith("private-" + room + " ") && heard.get(0).contains("\"message\":\"hello\""));

		// Without a logged-in user the send fails with a toast, and lastLine() still shows the
		// earlier "Me: hello".
		Selsania.loggedInUser = null;
		send("anyone?");
		assertEquals("Sorry, sending the message failed!", ShadowToast.getTextOfLatestToast());
		assertEquals("Me: hello", lastLine());
	}
}
