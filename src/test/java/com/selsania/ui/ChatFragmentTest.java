package com.selsania.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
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
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

	private ApiServer server;
	private String room;
	private Activity host;
	private PrivateChannelEventListener direct;

	@Before
	public void setUp() throws Exception {
		server = new ApiServer(0);
		server.start();
		ChatDriver.pointApiAt(server);
		room = ChatDriver.guestRoom();
		host = Robolectric.buildActivity(Activity.class, new Intent().putExtra("chat_room", room)).setup().get();
		host.getFragmentManager().beginTransaction().add(android.R.id.content, new ChatFragment()).commitNow();
		ChatDriver.detach();
		direct = ChatDriver.listener("privateChannel");
	}

	@After
	public void tearDown() throws Exception {
		ChatDriver.dispose();
		server.stop();
	}

	private String lastLine() {
		LinearLayout lines = host.findViewById(R.id.chatStackLayout);
		return ((TextView) lines.getChildAt(lines.getChildCount() - 1)).getText().toString();
	}

	private void send(String text) {
		((EditText) host.findViewById(R.id.chat_controls_Input)).setText(text);
		host.findViewById(R.id.chat_controls_sendButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsIncomingMessagesAndOpensForSendingOnceTheRoomIsJoined() throws Exception {
		send("hi");
		assertEquals("Sorry, the chat is not connected yet.", ShadowToast.getTextOfLatestToast());

		direct.onSubscriptionSucceeded("private-" + room);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.findViewById(R.id.chat_controls_sendButton).isEnabled());

		direct.onEvent("private-" + room, "client-message-sent",
				"{\"chat_messages\":{\"message\":\"welcome\",\"author\":{\"display_name\":\"Ann\"}}}");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ann: welcome", lastLine());
	}

	@Test
	public void sendShowsTheOwnMessageOrSaysItFailed() throws Exception {
		List<String[]> sent = ChatDriver.recordTriggers(room);
		direct.onSubscriptionSucceeded("private-" + room);
		MessagingSystem.getInstance().onConnectionStateChange(
				new ConnectionStateChange(ConnectionState.CONNECTING, ConnectionState.CONNECTED));

		send("hello");
		assertEquals(1, sent.size());
		assertEquals("Me: hello", lastLine());
		assertEquals("", ((EditText) host.findViewById(R.id.chat_controls_Input)).getText().toString());
		assertEquals("hello", MessagingSystem.getInstance().getLastSend());

		Selsania.loggedInUser = null;
		send("anyone?");
		assertEquals("Sorry, sending the message failed!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, sent.size());
	}
}
