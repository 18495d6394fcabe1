/*
 * Runs one shared Pusher chat client and hands incoming messages and availability changes to
 * registered listeners. getInstance() creates it lazily; the constructor sets up channel
 * authorization from the API session, picks the production or staging key and connects.
 * subscribe(room) joins a group channel and a one-to-one private channel for that room, and only
 * the private channel's confirmation makes chat available and lets send() publish. Connection
 * changes keep currentConnectionState current, report loss of availability and, with reconnect
 * enabled, retry after 5 seconds; dispose() tears it all down so the next getInstance() starts
 * over.
 */
package com.selsania.util;

import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.selsania.Selsania;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingSystem implements ConnectionEventListener {

	/**
	 * The one-to-one listener passes a display name and message text, the group listener the
	 * payload's author_identity and body.
	 */
	public interface MessageReceivedListener {
		void handleMessage(String author_identity, String body);
	}

	public interface ChatStatusListener {
		void isAvailable(boolean available);
	}

	private class OneToOneEventListener implements PrivateChannelEventListener {

		@Override
		public void onEvent(String channelName, String eventName, String data) {
			Log.d(LOG_TAG, "onEvent");
			Log.d(LOG_TAG, channelName);
			Log.d(LOG_TAG, eventName);
			Log.d(LOG_TAG, data);
			if (eventName.equals(MESSAGE_EVENT)) {
				JSONObject payload;
				try {
					payload = new JSONObject(data);
					for (MessageReceivedListener messageReceivedListener : messageReceiver) {
						// Fields are read again for each receiver; a payload lacking chat_messages
						// or its message is dropped, a missing author leaves the name empty, and
						// an author without display_name is named unknown.
						boolean hasMsg=false;
						String name = "", msg = "";
						if(payload.has("chat_messages")) {
							hasMsg = true;
							JSONObject chat_msg = payload.getJSONObject("chat_messages");
							if(chat_msg.has("author")) {
								JSONObject author = chat_msg.getJSONObject("author");
								if(author.has("display_name"))
									name = author.getString("display_name");
								else
									name = "unknown";
							}
							if(chat_msg.has("message"))
								msg = chat_msg.getString("message");
							else
								hasMsg = false;
						}
						if(hasMsg)
							messageReceivedListener.handleMessage(name, msg);
					}
				} catch (JSONException e) {
					Log.e(LOG_TAG, "Error while parsin JSON", e);
				}
			}
		}

		@Override
		public void onAuthenticationFailure(String message, Exception e) {
			Log.d(LOG_TAG, "onAuthenticationFailure");
			Log.d(LOG_TAG, message);
			Log.d(LOG_TAG, e.toString());
		}

		@Override
		public void onSubscriptionSucceeded(String channelName) {
			// Only the current private channel counts, so confirmation of a channel that a later
			// subscribe() replaced changes nothing.
			if (privateChannel.getName().equals(channelName)) {
				privateChannelSubscribed = true;
				for (ChatStatusListener listener : stateHandler) {
					listener.isAvailable(true);
				}
				Log.d(LOG_TAG, "onSubscriptionSucceeded: " + channelName);
			}
		}
	}

	private class GroupChannelEventListener implements
			PrivateChannelEventListener {

		@Override
		public void onEvent(String channelName, String eventName, String data) {
			// Expects author_identity and body at the top level, not the chat_messages layout; a
			// missing field throws out of the loop, so later receivers get nothing.
			if (eventName.equals(MESSAGE_EVENT)) {
				JSONObject payload;
				try {
					payload = new JSONObject(data);
					for (MessageReceivedListener messageReceivedListener : messageReceiver) {
						messageReceivedListener.handleMessage(
								payload.getString("author_identity"),
								payload.getString("body"));
					}
				} catch (JSONException e) {
					Log.e(LOG_TAG, "Error while parsin JSON", e);
				}
			}
		}

		@Override
		public void onSubscriptionSucceeded(String channelName) {
			if (groupChannel.getName().equals(channelName)) {
				groupChannelSubscribed = true;
			}
			Log.d(LOG_TAG, channelName);
		}

		@Override
		public void onAuthenticationFailure(String message, Exception e) {
		}

	}

	private static final String LOG_TAG = "CHAT";

	private static final String PRODUCTION_PUSHER_API_KEY_ENCRYPTED = "LV4OCRvqJxs65icIMO/F+HOFgW82UXSM";
	private static final String STAGING_PUSHER_API_KEY_ENCRYPTED = "kraChv/7T+670blpfrarWzweTqv9LeJd";

	/**
	 * Reassigned in the constructor, which chooses production unless APIServices reports staging.
	 */
	private static String usedKey = STAGING_PUSHER_API_KEY_ENCRYPTED;

	private static String groupChannelPrefix = "private-channel-";

	private static final String privateChannelPrefix = "channel_participant-";

	private static final String MESSAGE_EVENT = "client-message-sent";

	private static MessagingSystem singleton = null;

	private boolean groupChannelSubscribed = false;

	private boolean privateChannelSubscribed = false;

	private Pusher pusher;

	private PrivateChannel groupChannel, privateChannel;

	private String streamerID, screenName, slugID, room, lastSend;

	private ArrayList<MessageReceivedListener> messageReceiver;

	private ArrayList<ChatStatusListener> stateHandler;

	/**
	 * Only targetState is initialized; currentConnectionState stays null until connect() or
	 * subscribe() reads the state.
	 */
	private ConnectionState currentConnectionState, targetState = ConnectionState.DISCONNECTED;

	private static final int RECONNECT_INTERVAL_MS = 5000;

	private Handler taskHandler;

	/**
	 * Off by default, so a dropped connection is retried only after setReconnect(true).
	 */
	private boolean reconnectEnabled = false;

	Runnable reconnectTask = new Runnable() {
		@Override
		public void run() {
			connect();
		}
	};

	public static MessagingSystem getInstance() {
		if (singleton == null)
			singleton = new MessagingSystem();
		return singleton;
	}

	/**
	 * Afterwards connect() does nothing, as pusher is null, and the next getInstance() builds a
	 * new client.
	 */
	public void dispose() {
		if (groupChannel != null) {
			pusher.unsubscribe(groupChannel.getName());
			groupChannel = null;
		}
		if (privateChannel != null) {
			pusher.unsubscribe(privateChannel.getName());
			privateChannel = null;
		}
		pusher.disconnect();
		pusher = null;
		singleton = null;
	}

	private MessagingSystem() {

		// A no-argument Handler takes the calling thread's Looper, so the first getInstance() must
		// run on a thread that has one; reconnects are posted there.
		taskHandler = new Handler();

		// Try to authenticate with API server ...
		JSONAuthorizer auth = new JSONAuthorizer(
				APIServices.getInstance().getAPIUrl(), APIServices
						.getInstance().getSession());
		PusherOptions option = new PusherOptions();
		option.setAuthorizer(auth);
		// A "host:port" in PREF_PUSHER_HOST points the chat at that server, unencrypted.
		String pusherHost = PreferenceManager.getDefaultSharedPreferences(Selsania.getAppContext())
				.getString(PreferenceEnum.PREF_PUSHER_HOST.getValue(), null);
		if (pusherHost != null) {
			// Everything before the last colon is the host and the rest the port, e.g. a value
			// ending in :6001 gives port 6001; without a colon or with a non-numeric port,
			// construction throws.
			int colon = pusherHost.lastIndexOf(':');
			option.setHost(pusherHost.substring(0, colon)).setWsPort(Integer.parseInt(pusherHost.substring(colon + 1)))
					.setEncrypted(false);
		}

		// Instantiate pusher
		String strApiUrl = APIServices.getInstance().getAPIUrl();
		// The staging key is used only when an API URL is set and APIServices reports staging.
		usedKey = PRODUCTION_PUSHER_API_KEY_ENCRYPTED;
		if (strApiUrl != null && APIServices.isStaging()) {
			usedKey = STAGING_PUSHER_API_KEY_ENCRYPTED;
		}

		pusher = new Pusher(APIKeys.decodeString(usedKey), option);

		messageReceiver = new ArrayList<MessagingSystem.MessageReceivedListener>();
		stateHandler = new ArrayList<MessagingSystem.ChatStatusListener>();
		connect();
	}

	/**
	 * Each call binds this listener for all states again and snapshots the state, which may still
	 * be connecting; later changes arrive in onConnectionStateChange.
	 */
	public void connect() {
		if (pusher != null) {
			pusher.connect();
			pusher.getConnection().bind(ConnectionState.ALL, this);
			currentConnectionState = pusher.getConnection().getState();
		}
	}

	public void subscribe(String room) {
		currentConnectionState = pusher.getConnection().getState();
		this.room = room;
		// Re-subscribes only when there is no private channel or it is for another room; for the
		// same room it just repeats the current availability to status listeners.
		if (privateChannel == null
				|| (privateChannel != null && !privateChannel.getName().equals(
						"private-" + room))) {
			if (groupChannel == null || groupChannel != null) {
				// subscribe on group channel
				if (groupChannel != null) {
					try {
						pusher.unsubscribe(groupChannel.getName());
					} catch (IllegalStateException e) {
						Log.e(LOG_TAG,
								"Wasn't able to leave group channel: "
										+ groupChannel.getName(), e);
					}
				}
				// Reset before joining so isGroupChannelSubscribed() reads false until the new
				// channel confirms.
				groupChannelSubscribed = false;
				try {
					groupChannel = pusher.subscribePrivate(groupChannelPrefix
							+ room, new GroupChannelEventListener(),
							MESSAGE_EVENT);
				} catch (IllegalArgumentException e) {
					Log.e(LOG_TAG, "Wasn't able to subscribe to group channel: "
							+ groupChannelPrefix + room, e);
				}
			}
			// subscribe on private channel
			if (privateChannel != null) {
				try {
					pusher.unsubscribe(privateChannel.getName());
				} catch (IllegalStateException e) {
					Log.e(LOG_TAG,
							"Wasn't able to leave private channel: "
									+ privateChannel.getName(), e);
				}
			}
			// Reset so send() refuses until OneToOneEventListener confirms this channel.
			privateChannelSubscribed = false;
			try {
				// The name is private- plus the room, the same name compared at the top of this
				// method.
				privateChannel = pusher.subscribePrivate("private-" + room,
						new OneToOneEventListener(), MESSAGE_EVENT);
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG,
						"Wasn't able to subscribe to private channel: "
								+ "private-" + room, e);
			}
		} else {
			for (ChatStatusListener listener : stateHandler)
				listener.isAvailable(privateChannelSubscribed);
		}

		// Any other state, including a connection still in progress, calls connect() again.
		if(currentConnectionState != ConnectionState.CONNECTED)
			connect();
	}

	/**
	 * Duplicates are kept, so a receiver added twice gets each message twice;
	 * removeMessageReceiver drops one occurrence.
	 */
	public void addMessageReceiver(MessageReceivedListener receiver) {
		messageReceiver.add(receiver);
	}

	public void removeMessageReceiver(MessageReceivedListener receiver) {
		messageReceiver.remove(receiver);
	}

	public void clearMessageReceivers() {
		messageReceiver.clear();
	}

	public void addStatusListener(ChatStatusListener listener) {
		stateHandler.add(listener);
	}

	public void removeStatusListener(ChatStatusListener listener) {
		stateHandler.remove(listener);
	}

	public void clearStatusListeners() {
		stateHandler.clear();
	}

	public boolean getReconnect() {
		return reconnectEnabled;
	}

	/**
	 * Affects only later DISCONNECTED changes; turning it off does not cancel a reconnect already
	 * posted.
	 */
	public void setReconnect(boolean enabled) {
		Log.e(LOG_TAG, "setReconnect: "+String.valueOf(enabled));
		reconnectEnabled = enabled;
	}

	/**
	 * Throws NoValidUserExcpetion without a logged-in user, and IllegalStateException unless the
	 * private channel is confirmed and the client connected.
	 */
	public void send(String message, Boolean currently_streaming)
			throws JSONException, NoValidUserExcpetion {
		if (Selsania.loggedInUser == null)
			throw new NoValidUserExcpetion();
		JSONObject payload = new JSONObject();
		JSONObject messageObj = new JSONObject();
		JSONObject author = new JSONObject();
		messageObj.put("message", message);
		// Seconds as a double, e.g. 1500 ms becomes 1.5.
		messageObj.put("timestamp", (System.currentTimeMillis() / 1000D));

		author.put("display_name", Selsania.loggedInUser.getDisplayName());
		author.put("id", Selsania.loggedInUser.getUserID());
		if (currently_streaming != null)
			author.put("currently_streaming",
					currently_streaming.booleanValue());
		if (Selsania.loggedInUser.getThumbnailURL() != null)
			author.put("avatar_url", Selsania.loggedInUser.getThumbnailURL());

		messageObj.put("author", author);
		// Same chat_messages, author and display_name layout that OneToOneEventListener reads
		// back.
		payload.put("chat_messages", messageObj);

		if (privateChannel != null && privateChannelSubscribed
				&& currentConnectionState == ConnectionState.CONNECTED) {
			privateChannel.trigger(MESSAGE_EVENT, payload.toString());
			Log.d(LOG_TAG, "send: "+payload.toString());
		} else {
			throw new IllegalStateException(
					"You can't send messages at the moment, sorry!");
		}
	}

	@Override
	public void onConnectionStateChange(ConnectionStateChange change) {
		// Listeners hear false on disconnecting or disconnected, but true only comes from a
		// private channel subscription.
		currentConnectionState = change.getCurrentState();
		if(currentConnectionState == ConnectionState.DISCONNECTED || 
				currentConnectionState == ConnectionState.DISCONNECTING)
			for (ChatStatusListener listener : stateHandler)
				listener.isAvailable(false);
		// Each DISCONNECTED state schedules one connect() after 5000 ms; if that attempt ends
		// DISCONNECTED again another is posted, so retries repeat every 5 seconds until connected
		// or disabled.
		if (getReconnect()
				&& currentConnectionState == ConnectionState.DISCONNECTED
				&& taskHandler != null && reconnectTask != null)
			taskHandler.postDelayed(reconnectTask, RECONNECT_INTERVAL_MS);
		Log.d(LOG_TAG, change.getCurrentState().toString());
	}

	@Override
	public void onError(String message, String code, Exception e) {
		Log.e(LOG_TAG, message + code, e);
		
	}

	public boolean isGroupChannelSubscribed() {
		return groupChannelSubscribed;
	}

	/**
	 * Only stored and returned; send() does not set it.
	 */
	public String getLastSend() {
		return lastSend;
	}

	public void setLastSend(String lastSend) {
		this.lastSend = lastSend;
	}

}
