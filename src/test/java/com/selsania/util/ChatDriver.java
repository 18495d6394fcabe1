package com.selsania.util;


import android.preference.PreferenceManager;

import com.pusher.client.Authorizer;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.selsania.Selsania;
import com.selsania.ui.MenuHarness;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.ApiServer;
import server.PusherServer;

/**
 * Test support for the chat: points the app at the API and Pusher stand-ins, opens a guest's chat
 * room and adds a second participant who talks to the app over the Pusher stand-in.
 */
public class ChatDriver {

	/** The token of the stream guestRoom() started. */
	public static String streamToken;

	public static void waitFor(BooleanSupplier condition) throws Exception {
		MenuHarness.await("the condition", condition::getAsBoolean);
	}

	private static Object field(Class<?> c, Object owner, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** A fresh APIServices aimed at the stand-in (its settings listener sat on an older test's preferences). */
	public static void pointApiAt(ApiServer server) throws Exception {
		Field f = APIServices.class.getDeclaredField("singleton");
		f.setAccessible(true);
		f.set(null, null);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(PreferenceEnum.PREF_API_URL.getValue(), server.getUrl()).commit();
	}

	/** Starts the Pusher stand-in beside the API stand-in and points the app's chat at it. */
	public static PusherServer startChat(ApiServer server) {
		PusherServer chat = new PusherServer(server, 0);
		chat.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(PreferenceEnum.PREF_PUSHER_HOST.getValue(), chat.getHost()).commit();
		return chat;
	}

	/** As the guest button does: a session, a stream and its chat room; the guest is logged in. */
	public static String guestRoom() throws Exception {
		final String[] room = new String[1];
		final APIServices api = APIServices.getInstance();
		api.requestSession(new Callback() {
			public void onSuccess(Object r) {
				try {
					api.ChannelServices.startChannel(new String[] {}, new Callback() {
						public void onSuccess(Object r) {
							try {
								JSONObject streams = ((JSONObject) r).getJSONObject("streams");
								Selsania.loggedInUser = new User(streams.getJSONObject("creator"));
								streamToken = streams.getString("token");
								api.ChannelServices.GetChatRoom("stream", streams.getString("token"), new Callback() {
									public void onSuccess(Object r) {
										room[0] = ((JSONObject) r).optJSONObject("chat_messages").optString("room");
									}
								});
							} catch (Exception e) {
								throw new AssertionError(e);
							}
						}
					});
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		});
		waitFor(() -> room[0] != null);
		return room[0];
	}

	abstract static class Callback implements APIServices.ResponseCallback {
		public void onError(Throwable e, Object errorResponse) {
			throw new AssertionError("API call failed: " + errorResponse, e);
		}
	}

	/** The app's own Pusher client, the one MessagingSystem holds. */
	public static Pusher pusher() throws Exception {
		return (Pusher) field(MessagingSystem.class, MessagingSystem.getInstance(), "pusher");
	}

	/**
	 * A second participant: a plain Pusher client on the stand-in, in the room's private and group
	 * channels with the app's session; each message it hears lands in heard as "channel data".
	 */
	public static Pusher participant(PusherServer chat, String room, final List<String> heard) throws Exception {
		APIServices api = APIServices.getInstance();
		final Pusher other = client(chat, new JSONAuthorizer(api.getAPIUrl(), api.getSession()));
		other.connect();
		PrivateChannelEventListener listener = participantListener(heard);
		final PrivateChannel direct = other.subscribePrivate("private-" + room, listener, "client-message-sent");
		final PrivateChannel group = other.subscribePrivate("private-channel-" + room, listener, "client-message-sent");
		waitFor(() -> direct.isSubscribed() && group.isSubscribed());
		return other;
	}

	/** A plain Pusher client for the stand-in, not yet connected. */
	public static Pusher client(PusherServer chat, Authorizer authorizer) {
		return new Pusher("participant", new PusherOptions().setHost("127.0.0.1").setWsPort(chat.getPort())
				.setEncrypted(false).setAuthorizer(authorizer));
	}

	/** Keeps each message heard as "channel data". */
	public static PrivateChannelEventListener participantListener(final List<String> heard) {
		return new PrivateChannelEventListener() {
			public void onEvent(String channel, String event, String data) {
				heard.add(channel + " " + data);
			}

			public void onSubscriptionSucceeded(String channel) {
			}

			public void onAuthenticationFailure(String message, Exception e) {
			}
		};
	}

	/** The participant sends a chat message on one of the room's channels. */
	public static void say(Pusher participant, String channel, String data) {
		participant.getPrivateChannel(channel).trigger("client-message-sent", data);
	}

	public static void dispose() throws Exception {
		if (field(MessagingSystem.class, null, "singleton") != null)
			MessagingSystem.getInstance().dispose();
	}
}
