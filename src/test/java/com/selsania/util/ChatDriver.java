package com.selsania.util;


import android.preference.PreferenceManager;

import com.pusher.client.Pusher;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.impl.ChannelImpl;
import com.pusher.client.connection.ConnectionState;
import com.selsania.Selsania;
import com.selsania.ui.MenuHarness;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.ApiServer;

/**
 * Test support for the chat. Pusher's servers can't be reached and MessagingSystem offers no way
 * to point Pusher elsewhere, so tests drive MessagingSystem's own Pusher listeners and connection
 * events directly, detached from the real (failing) connection.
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

	public static Pusher pusher() throws Exception {
		return (Pusher) field(MessagingSystem.class, MessagingSystem.getInstance(), "pusher");
	}

	/** Only the test's own events reach MessagingSystem from here on. */
	public static void detach() throws Exception {
		pusher().getConnection().unbind(ConnectionState.ALL, MessagingSystem.getInstance());
	}

	/** The listener MessagingSystem subscribed with: "privateChannel" or "groupChannel". */
	public static PrivateChannelEventListener listener(String channel) throws Exception {
		return (PrivateChannelEventListener) ((ChannelImpl) field(MessagingSystem.class,
				MessagingSystem.getInstance(), channel)).getEventListener();
	}

	/** Stands in for the room's private channel, which can't trigger without a connection; keeps {event, data}. */
	public static List<String[]> recordTriggers(final String room) throws Exception {
		final List<String[]> sent = new ArrayList<String[]>();
		Object channel = Proxy.newProxyInstance(PrivateChannel.class.getClassLoader(), new Class<?>[] {PrivateChannel.class},
				(proxy, method, args) -> {
					if (method.getName().equals("trigger"))
						sent.add(new String[] {(String) args[0], (String) args[1]});
					return method.getName().equals("getName") ? "private-" + room : null;
				});
		Field f = MessagingSystem.class.getDeclaredField("privateChannel");
		f.setAccessible(true);
		f.set(MessagingSystem.getInstance(), channel);
		return sent;
	}

	public static void dispose() throws Exception {
		if (field(MessagingSystem.class, null, "singleton") != null)
			MessagingSystem.getInstance().dispose();
	}
}
