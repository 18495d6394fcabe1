/*
 * Stand-in for Pusher's service, which the chat (MessagingSystem) talks to and which can't be had
 * here. A WebSocket server on 127.0.0.1 (the java-websocket classes that come with
 * pusher-java-client) speaking the part of Pusher's protocol that pusher-java-client 1.8.2 uses:
 * it greets each connection with its socket id, subscribes a private channel only when its "auth"
 * is the signature that the API stand-in's /pusher/auth makes for that socket and channel (same
 * key and secret) and answers anything else with an error, relays client-* events to the
 * channel's other subscribers, answers pings and unsubscribes. It carries only what clients send.
 * The app finds it through the PREF_PUSHER_HOST preference ("127.0.0.1:port").
 */
package server;

import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.*;

public class PusherServer extends WebSocketServer {

	private final ApiServer api;
	private final Map<WebSocket, String> sockets = new HashMap<>();
	private final Map<String, Set<WebSocket>> channels = new HashMap<>();
	private final Object lock = new Object(); // not this: WebSocketServer.stop() holds that while it waits for closes
	private int seq;

	/** Signs as the given API stand-in does; port 0 takes a free one. */
	public PusherServer(ApiServer api, int port) {
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		this.api = api;
	}

	/** Returns once the server listens. */
	@Override
	public void start() {
		super.start();
		try {
			while (getPort() <= 0) Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** "127.0.0.1:port", the value of the app's PREF_PUSHER_HOST. */
	public String getHost() { return "127.0.0.1:" + getPort(); }

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		String id;
		synchronized (lock) {
			id = ++seq + "." + (ApiServer.RND.nextInt(900000) + 100000);
			sockets.put(conn, id);
		}
		send(conn, "pusher:connection_established", null, ApiServer.Json.write(ApiServer.obj("socket_id", id, "activity_timeout", 120)));
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		synchronized (lock) {
			sockets.remove(conn);
			for (Set<WebSocket> members : channels.values()) members.remove(conn);
		}
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		synchronized (lock) {
			handle(conn, message);
		}
	}

	private void handle(WebSocket conn, String message) {
		Map<String, Object> m = ApiServer.map(ApiServer.Json.parse(message)), data = ApiServer.map(m.get("data"));
		String event = ApiServer.str(m, "event"), channel = ApiServer.str(m, "channel");
		if ("pusher:ping".equals(event)) {
			send(conn, "pusher:pong", null, "{}");
		} else if ("pusher:subscribe".equals(event)) {
			channel = ApiServer.str(data, "channel");
			String auth = ApiServer.str(data, "auth");
			if (channel != null && channel.startsWith("private-") && auth != null && auth.equals(api.pusherSignature(sockets.get(conn), channel))) {
				channels.computeIfAbsent(channel, c -> new HashSet<>()).add(conn);
				send(conn, "pusher_internal:subscription_succeeded", channel, "{}");
			} else {
				send(conn, "pusher:error", null, ApiServer.obj("code", 4009, "message", "Subscription to " + channel + " refused: invalid signature"));
			}
		} else if ("pusher:unsubscribe".equals(event)) {
			channels.getOrDefault(ApiServer.str(data, "channel"), Collections.emptySet()).remove(conn);
		} else if (event != null && event.startsWith("client-") && channels.getOrDefault(channel, Collections.emptySet()).contains(conn)) {
			for (WebSocket other : channels.get(channel))
				if (other != conn) other.send(message);
		}
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		System.err.println("pusher stand-in: " + ex);
	}

	private static void send(WebSocket conn, String event, String channel, Object data) {
		conn.send(ApiServer.Json.write(ApiServer.obj("event", event, "channel", channel, "data", data)));
	}
}
