/*
 * Stand-in for the app's API backend (the server behind APIServices and JSONAuthorizer), which
 * can't be had. Plain JDK: com.sun.net.httpserver on 127.0.0.1 with a small JSON reader/writer.
 * All state (sessions, users, channels, streams, videos, chat rooms, heartbeats) lives in memory
 * and is made by the requests themselves; channels.json seeds the channels that exist.
 * Errors answer a non-2xx status with {"error","error_no","message"}.
 * Run: java server.ApiServer [--port N] [--min-version 1.4.0] [--auto-verify] [--channels FILE]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves an in-memory imitation of the app's JSON API over HTTP on the loopback address, with
 * every request handled under the server's lock. GET requests go to get, which answers with small
 * HTML pages, solid-colour PNGs drawn on the fly, stored profile pictures or uploaded MP4 files.
 * Other methods parse the body, as a JSON object or as multipart form data, and post dispatches it
 * by path; the resulting map is written back as ASCII JSON. Every POST route except /hello needs
 * the session id that /hello hands out, and login, /user/guest and stream start attach a user to
 * that session. An Err, or any other RuntimeException as status 500, becomes the error body.
 */
public class ApiServer {

	static final List<String> PROVIDERS = Arrays.asList("facebook", "twitter", "google_oauth2");
	static final List<String> ROLES = Arrays.asList("participant", "follower");
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	static final Pattern STREAM_CALL = Pattern.compile("/streams/([^/]+)/(stop|update|status)");
	static final Pattern USER_VIDEOS = Pattern.compile("/user/([^/]+)/videos");
	static final SecureRandom RND = new SecureRandom();

	static class Usr {
		String id, login, password, email, realName, bio, location, website, imageType, confirmToken;
		boolean verified, guest;
		byte[] image;
		int imageRev;
		final Map<String, Map<String, Object>> identities = new LinkedHashMap<>();
	}

	static class Sess { Usr user; }

	static class Chan {
		String id, code, name, token;
		int color;
		boolean open;
		final Map<Usr, Set<String>> roles = new HashMap<>();
	}

	/** A stream (token set) or an uploaded video (file set); a stopped stream lists as a video. */
	static class Vid {
		String id, token, rtmpId, title, room;
		Usr creator;
		boolean live, solo;
		long created, ended;
		byte[] file;
		List<String> channels = new ArrayList<>();
		Map<String, Object> metadata;
		final List<Map<String, Object>> chat = new ArrayList<>();
	}

	static class Err extends RuntimeException {
		final int status, no;
		final String code;
		Err(int status, String code, int no, String message) { super(message); this.status = status; this.code = code; this.no = no; }
	}

	private final HttpServer http;
	private final Map<String, Sess> sessions = new HashMap<>();
	private final Map<String, Usr> users = new LinkedHashMap<>();
	private final List<Chan> channels = new ArrayList<>();
	private final Map<String, Vid> videos = new LinkedHashMap<>();
	private final Map<String, Vid> rooms = new HashMap<>();
	private final List<Map<String, Object>> heartbeats = new ArrayList<>();
	private String minVersion;
	private boolean autoVerify, log;
	private String pusherKey = "standin-" + hex(4), pusherSecret = hex(16);
	private int seq;

	public ApiServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		Path seed = Paths.get(System.getProperty("server.channels", "stubs/server/channels.json"));
		if (Files.exists(seed)) loadChannels(seed);
	}

	public void start() { http.start(); }
	public void stop() { http.stop(0); }
	public String getUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

	/** Clients whose user_agent.version is below this (e.g. "1.4.0") get error 11; null accepts all. */
	public synchronized void setMinVersion(String v) { minVersion = v; }
	/** When set, new accounts count as confirmed at once instead of waiting for the e-mail link. */
	public synchronized void setAutoVerify(boolean b) { autoVerify = b; }
	public synchronized String getPusherKey() { return pusherKey; }
	public synchronized String getPusherSecret() { return pusherSecret; }

	/** Marks the account with this e-mail as confirmed, as following the link of its mail would. */
	public synchronized boolean verifyEmail(String email) {
		Usr u = byEmail(email);
		if (u != null) { u.verified = true; u.confirmToken = null; }
		return u != null;
	}

	public synchronized void loadChannels(Path file) throws IOException {
		for (Object o : (List<?>) Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))) {
			Map<String, Object> m = map(o);
			Chan c = new Chan();
			c.id = String.valueOf(channels.size() + 1);
			c.code = str(m, "code");
			c.name = str(m, "name");
			c.token = "ch-" + hex(8);
			c.color = Integer.parseInt(str(m, "color").substring(1), 16);
			c.open = Boolean.TRUE.equals(m.get("open"));
			channels.add(c);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = 0;
		String minV = null, chans = null;
		boolean verify = false;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
			else if (args[i].equals("--min-version")) minV = args[++i];
			else if (args[i].equals("--channels")) chans = args[++i];
			else if (args[i].equals("--auto-verify")) verify = true;
		}
		if (chans != null) System.setProperty("server.channels", chans);
		ApiServer s = new ApiServer(port);
		s.setMinVersion(minV);
		s.setAutoVerify(verify);
		s.log = true;
		s.start();
		System.out.println(s.getUrl());
	}

	// ---------------------------------------------------------------- transport

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int status = 200;
		byte[] out;
		String type = "application/json";
		synchronized (this) {
			try {
				if (ex.getRequestMethod().equals("GET")) {
					Object[] r = get(path, query(ex.getRequestURI().getRawQuery()));
					type = (String) r[0];
					out = (byte[]) r[1];
				} else {
					byte[] raw = ex.getRequestBody().readAllBytes();
					String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
					Map<String, Object> body;
					if (ct.startsWith("multipart/form-data")) body = multipart(raw, ct);
					else {
						try {
							body = map(Json.parse(new String(raw, StandardCharsets.ISO_8859_1)));
						} catch (RuntimeException e) {
							body = null;
						}
						if (body == null) throw new Err(400, "bad_request", 1, "The request is not a JSON object.");
					}
					out = Json.write(post(path, query(ex.getRequestURI().getRawQuery()), body)).getBytes(StandardCharsets.US_ASCII);
				}
			} catch (RuntimeException x) {
				Err e = x instanceof Err ? (Err) x : new Err(500, "server_error", 0, "The server failed: " + x);
				status = e.status;
				out = Json.write(obj("error", e.code, "error_no", e.no, "message", e.getMessage())).getBytes(StandardCharsets.US_ASCII);
			}
		}
		if (log) System.out.println(ex.getRequestMethod() + " " + path + " -> " + status);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(out); }
	}

	private Object[] get(String path, Map<String, String> q) {
		String[] p = path.split("/");
		if (path.equals("/users/password/new"))
			return page("Forgot your password?", "This stand-in server sends no e-mails, so passwords can't be reset here.");
		if (path.equals("/users/confirmation")) {
			for (Usr u : users.values())
				if (u.confirmToken != null && u.confirmToken.equals(q.get("confirmation_token"))) {
					u.verified = true;
					u.confirmToken = null;
					return page("Thank you", "Your e-mail address " + u.email + " is confirmed. You can log in now.");
				}
			throw new Err(404, "not_found", 5, "This confirmation link is not valid.");
		}
		if (p.length == 4 && p[1].equals("users") && p[3].equals("picture")) {
			Usr u = users.get(p[2]);
			if (u == null || u.image == null) throw new Err(404, "not_found", 5, "No picture.");
			return new Object[]{u.imageType, u.image};
		}
		if (p.length == 4 && p[1].equals("channels") && p[3].equals("image.png"))
			return new Object[]{"image/png", png(300, 100, channel(p[2], null).color)};
		if (p.length == 3 && p[1].equals("thumbs")) {
			Vid v = videos.get(p[2].replace(".png", ""));
			if (v == null) throw new Err(404, "not_found", 5, "No such video.");
			return new Object[]{"image/png", png(160, 90, v.live ? 0xC62828 : 0x455A64)};
		}
		if (p.length == 3 && p[1].equals("videos")) {
			Vid v = videos.get(p[2].replace(".mp4", ""));
			if (v == null || v.file == null) throw new Err(404, "not_found", 5, "No such video.");
			return new Object[]{"video/mp4", v.file};
		}
		if (p.length == 3 && p[1].equals("watch")) {
			Vid v = stream(p[2]);
			return page(v.title == null ? "Selsania stream" : v.title,
					display(v.creator) + (v.live ? " is live now." : " was live " + ISO.format(Instant.ofEpochMilli(v.created)) + "."));
		}
		if (p.length == 3 && p[1].equals("c")) {
			Chan c = channel(p[2], null);
			return page(c.name, "Join the channel in the Selsania app with the code " + c.code + ".");
		}
		throw new Err(404, "not_found", 5, "Unknown address " + path);
	}

	private Map<String, Object> post(String path, Map<String, String> q, Map<String, Object> b) {
		Matcher m = STREAM_CALL.matcher(path);
		if (m.matches()) return streamCall(m.group(1), m.group(2), b);
		m = USER_VIDEOS.matcher(path);
		if (m.matches()) {
			sess(b);
			Usr u = users.get(m.group(1));
			if (u == null) throw new Err(404, "not_found", 5, "This user does not exist.");
			return obj("videos", videoList(false, u, 0, Integer.MAX_VALUE));
		}
		switch (path) {
			case "/hello": return hello(b);
			case "/user/create": return create(b);
			case "/user/login": return login(b);
			case "/user/guest": {
				Sess s = sess(b);
				s.user = guest();
				return user(s.user);
			}
			case "/user/profile": {
				Sess s = sess(b);
				String id = str(b, "user_id");
				Usr u = id == null || id.isEmpty() ? me(s) : users.get(id);
				if (u == null) throw new Err(404, "not_found", 5, "This user does not exist.");
				return user(u);
			}
			case "/account/update_profile": return updateProfile(b);
			case "/account/update_profile_image": return updateImage(b);
			case "/user/connect": return connect(me(sess(b)), map(b.get("social_identities")));
			case "/twitter/connect": return connect(me(sess(b)), obj("provider", "twitter",
					"oauth_token", b.get("twitter_oauth_token"), "oauth_secret", b.get("twitter_oauth_secret")));
			case "/user/disconnect": {
				Usr u = me(sess(b));
				String prov = str(map(b.get("social_identities")), "provider");
				if (u.identities.remove(prov) == null) throw new Err(409, "not_connected", 12, "No " + prov + " account is connected.");
				return user(u);
			}
			case "/user/channels": {
				Usr u = me(sess(b));
				List<Object> l = new ArrayList<>();
				for (Chan c : channels) if (c.open || c.roles.containsKey(u)) l.add(chan(c, u));
				return obj("channels", l);
			}
			case "/channels/subscribe": {
				Usr u = me(sess(b));
				Map<String, Object> ch = map(b.get("channels"));
				List<Object> roles = list(map(ch == null ? null : ch.get("channel_subscriptions")), "roles");
				List<Chan> found = new ArrayList<>();
				for (Object c : list(ch, "codes")) found.add(channel(String.valueOf(c), null));
				for (Object t : list(ch, "tokens")) found.add(channel(null, String.valueOf(t)));
				if (found.isEmpty() || roles.isEmpty() || !ROLES.containsAll(roles))
					throw new Err(400, "bad_request", 1, "Give channel codes or tokens and the roles to take.");
				return subscribe(u, found, roles);
			}
			case "/channel/join":
				return subscribe(me(sess(b)), Collections.singletonList(channel(str(b, "code"), null)), new ArrayList<>(ROLES));
			case "/streams/start": {
				Map<String, Object> opt = map(b.get("options"));
				return startStream(sess(b), list(b, "channels"), opt != null && Boolean.TRUE.equals(opt.get("is_solo")));
			}
			case "/channel/start_solo": return startStream(sess(b), Collections.emptyList(), true);
			case "/streams/get_live": {
				sess(b);
				List<Object> l = new ArrayList<>();
				for (Vid v : videos.values()) if (v.live) l.add(0, video(v, false));
				return obj("streams", l);
			}
			case "/videos/latest": {
				sess(b);
				return obj("videos", videoList(false, null, num(q.get("offset"), 0), num(q.get("limit"), 20)));
			}
			case "/video/upload": return upload(b);
			case "/chat_messages/rooms": {
				me(sess(b));
				Map<String, Object> room = map(map(b.get("chat_messages")) == null ? null : map(b.get("chat_messages")).get("room"));
				if (room == null || !"stream".equals(room.get("type")))
					throw new Err(400, "bad_request", 1, "Only stream chat rooms exist.");
				Vid v = stream(str(room, "token"));
				if (v.room == null) rooms.put(v.room = "stream-" + hex(6), v);
				return obj("chat_messages", obj("room", v.room, "type", "stream", "token", v.token));
			}
			case "/chat_messages/create": {
				Usr u = me(sess(b));
				Vid v = rooms.get(str(b, "room"));
				String msg = str(b, "message");
				if (v == null) throw new Err(404, "not_found", 5, "This chat room does not exist.");
				if (msg == null || msg.trim().isEmpty()) throw new Err(400, "bad_request", 1, "The message is empty.");
				Map<String, Object> cm = obj("message", msg, "room", v.room, "timestamp", System.currentTimeMillis() / 1000.0,
						"author", obj("display_name", display(u), "id", u.id));
				v.chat.add(cm);
				return obj("chat_messages", cm);
			}
			case "/pusher/auth":
			case "/chat_messages/auth": return pusherAuth(b);
			case "/heartbeat/update": return heartbeat(b);
			case "/heartbeat/recent": {
				Sess s = sess(b);
				List<Object> l = new ArrayList<>();
				for (Map<String, Object> h : heartbeats)
					if (h.get("session") == s || (s.user != null && s.user.id.equals(h.get("user_id")))) l.add(0, h.get("heartbeat"));
				return obj("heartbeats", l.subList(0, Math.min(20, l.size())));
			}
			default: throw new Err(404, "not_found", 5, "Unknown address " + path);
		}
	}

	// ---------------------------------------------------------------- session and users

	private Map<String, Object> hello(Map<String, Object> b) {
		String v = str(map(b.get("user_agent")), "version");
		if (minVersion != null && (v == null || compareVersions(v, minVersion) < 0))
			throw new Err(426, "client_too_old", 11, "This version of Selsania is no longer supported. Please update the app.");
		String id = "s-" + hex(16);
		sessions.put(id, new Sess());
		return obj("session", id, "url", getUrl());
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\+")[0].split("\\."), y = b.split("\\+")[0].split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? num(x[i], 0) : 0, i < y.length ? num(y[i], 0) : 0);
			if (d != 0) return d;
		}
		return 0;
	}

	private Sess sess(Map<String, Object> b) {
		Sess s = sessions.get(str(b, "session"));
		if (s == null) throw new Err(401, "invalid_session", 2, "Your session is not valid. Please try again.");
		return s;
	}

	private Usr me(Sess s) {
		if (s.user == null) throw new Err(401, "not_logged_in", 4, "Please log in first.");
		return s.user;
	}

	private Usr newUser() {
		Usr u = new Usr();
		u.id = String.valueOf(++seq);
		users.put(u.id, u);
		return u;
	}

	private Usr guest() {
		Usr u = newUser();
		u.guest = true;
		u.login = "guest_" + u.id;
		return u;
	}

	/** A new address is confirmed by the link of the mail the server "sends" (printed here). */
	private void confirmation(Usr u) {
		u.verified = autoVerify;
		if (!u.verified) {
			u.confirmToken = hex(12);
			if (log) System.out.println("mail to " + u.email + ": " + getUrl() + "/users/confirmation?confirmation_token=" + u.confirmToken);
		}
	}

	private Usr byEmail(String email) {
		for (Usr u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
		return null;
	}

	private Usr byIdentity(String provider, String token) {
		for (Usr u : users.values()) {
			Map<String, Object> i = u.identities.get(provider);
			if (i != null && i.get("oauth_token").equals(token)) return u;
		}
		return null;
	}

	private static String checkEmail(String email) {
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			throw new Err(400, "invalid_email", 7, "Please enter a valid e-mail address.");
		return email;
	}

	private Map<String, Object> create(Map<String, Object> b) {
		Sess s = sess(b);
		String login = str(b, "login"), pw = str(b, "password");
		if (pw == null || pw.length() < 6) throw new Err(400, "invalid_password", 1, "The password needs at least 6 characters.");
		if (byEmail(checkEmail(login)) != null)
			throw new Err(409, "email_taken", 6, "An account with this e-mail address already exists.");
		// a guest who signs up keeps the guest's streams and videos
		Usr u = s.user != null && s.user.guest ? s.user : newUser();
		u.guest = false;
		u.login = u.email = login;
		u.password = pw;
		confirmation(u);
		return user(u);
	}

	private Map<String, Object> login(Map<String, Object> b) {
		Sess s = sess(b);
		Usr u;
		if (b.containsKey("social_identities")) {
			Map<String, Object> si = map(b.get("social_identities"));
			String prov = str(si, "provider"), tok = str(si, "oauth_token");
			if (!PROVIDERS.contains(prov) || tok == null) throw new Err(400, "bad_request", 1, "Unknown social identity.");
			u = byIdentity(prov, tok);
			if (u == null) {
				String email = str(b, "email");
				if (email == null || email.isEmpty()) throw new Err(422, "email_required", 8, "Please provide your e-mail address.");
				if (!Boolean.TRUE.equals(b.get("terms_of_service")))
					throw new Err(422, "terms_of_service", 15, "Please accept the terms of service.");
				if (byEmail(checkEmail(email)) != null)
					throw new Err(409, "email_taken", 6, "An account with this e-mail address already exists. Log in and connect " + prov + " in your profile.");
				u = newUser();
				u.login = u.email = email;
				confirmation(u);
				identity(u, si);
			}
		} else if (b.containsKey("twitter_oauth_token")) {
			u = byIdentity("twitter", str(b, "twitter_oauth_token"));
			if (u == null || !Objects.equals(u.identities.get("twitter").get("oauth_secret"), str(b, "twitter_oauth_secret")))
				throw new Err(401, "invalid_login", 3, "No Selsania account is connected with this Twitter account.");
		} else {
			String login = str(b, "login");
			u = byEmail(login);
			if (u == null || u.password == null || !u.password.equals(str(b, "password")))
				throw new Err(401, "invalid_login", 3, "Wrong e-mail address or password.");
		}
		if (!u.verified)
			throw new Err(403, "email_not_verified", 13, "Please confirm your e-mail address with the link we sent you.");
		s.user = u;
		return user(u);
	}

	private void identity(Usr u, Map<String, Object> si) {
		String prov = str(si, "provider"), tok = str(si, "oauth_token");
		Map<String, Object> i = new LinkedHashMap<>(si);
		// twitter tokens start with the account's id; other providers' accounts are named after the token
		i.put("uid", prov.equals("twitter") && tok.contains("-") ? tok.substring(0, tok.indexOf('-')) : Integer.toHexString(tok.hashCode()));
		u.identities.put(prov, i);
	}

	private Map<String, Object> connect(Usr u, Map<String, Object> si) {
		String prov = str(si, "provider"), tok = str(si, "oauth_token");
		if (!PROVIDERS.contains(prov) || tok == null || (prov.equals("twitter") && str(si, "oauth_secret") == null))
			throw new Err(400, "bad_request", 1, "Unknown social identity.");
		Usr other = byIdentity(prov, tok);
		if (other != null && other != u)
			throw new Err(409, "identity_taken", 10, "This " + prov + " account is connected with another Selsania account.");
		identity(u, si);
		return user(u);
	}

	private Map<String, Object> updateProfile(Map<String, Object> b) {
		Usr u = me(sess(b));
		if (b.containsKey("email")) {
			Usr other = byEmail(checkEmail(str(b, "email")));
			if (other != null && other != u) throw new Err(409, "email_taken", 6, "An account with this e-mail address already exists.");
			u.email = str(b, "email");
		}
		if (b.containsKey("real_name")) u.realName = str(b, "real_name");
		if (b.containsKey("bio")) u.bio = str(b, "bio");
		if (b.containsKey("location")) u.location = str(b, "location");
		if (b.containsKey("website")) u.website = str(b, "website");
		return user(u);
	}

	private Map<String, Object> updateImage(Map<String, Object> b) {
		Usr u = me(sess(b));
		byte[] img = (byte[]) b.get("image");
		String type = img == null || img.length < 4 ? null
				: (img[0] & 0xff) == 0xFF && (img[1] & 0xff) == 0xD8 ? "image/jpeg"
				: (img[0] & 0xff) == 0x89 && img[1] == 'P' && img[2] == 'N' && img[3] == 'G' ? "image/png"
				: img[0] == 'G' && img[1] == 'I' && img[2] == 'F' ? "image/gif" : null;
		if (type == null) throw new Err(415, "invalid_image", 9, "The picture must be a JPEG, PNG or GIF image.");
		u.image = img;
		u.imageType = type;
		u.imageRev++;
		return user(u);
	}

	private static String display(Usr u) {
		if (u.realName != null && !u.realName.isEmpty()) return u.realName;
		return u.guest ? u.login : u.login.substring(0, u.login.indexOf('@'));
	}

	private Map<String, Object> user(Usr u) {
		Map<String, Object> r = obj("user_id", u.id, "id", u.id, "login", u.login, "email", u.email, "email_verified", u.verified,
				"guest", u.guest, "name", display(u), "display_name", display(u), "real_name", u.realName, "bio", u.bio,
				"location", u.location, "website", u.website);
		if (u.image != null) {
			String url = getUrl() + "/users/" + u.id + "/picture?v=" + u.imageRev;
			r.put("image_url", url);
			r.put("thumbnail_url", url);
		}
		List<Object> ids = new ArrayList<>();
		for (Map<String, Object> i : u.identities.values()) {
			ids.add(obj("provider", i.get("provider"), "uid", i.get("uid")));
			r.put(String.valueOf(i.get("provider")).equals("google_oauth2") ? "google" : (String) i.get("provider"), i.get("uid"));
		}
		r.put("social_identities", ids);
		return r;
	}

	// ---------------------------------------------------------------- channels, streams, videos

	private Chan channel(String code, String token) {
		for (Chan c : channels) if (code != null ? c.code.equals(code) : c.token.equals(token)) return c;
		throw new Err(404, "not_found", 5, "There is no channel " + (code != null ? "with the code " + code : "with this token") + ".");
	}

	private Map<String, Object> chan(Chan c, Usr u) {
		Set<String> roles = c.roles.get(u);
		return obj("id", c.id, "code", c.code, "name", c.name, "token", c.token, "short_url", getUrl() + "/c/" + c.code,
				"image_url", getUrl() + "/channels/" + c.code + "/image.png", "roles", roles == null ? Collections.emptySet() : roles);
	}

	private Map<String, Object> subscribe(Usr u, List<Chan> found, List<Object> roles) {
		List<Object> l = new ArrayList<>();
		for (Chan c : found) {
			for (Object r : roles) c.roles.computeIfAbsent(u, k -> new TreeSet<>()).add((String) r);
			l.add(chan(c, u));
		}
		return obj("channels", l);
	}

	private Vid stream(String token) {
		for (Vid v : videos.values()) if (token != null && token.equals(v.token)) return v;
		throw new Err(404, "not_found", 5, "There is no such stream.");
	}

	private Map<String, Object> startStream(Sess s, List<Object> tokens, boolean solo) {
		if (s.user == null) s.user = guest();
		Vid v = new Vid();
		for (Object t : tokens) {
			Chan c = channel(null, String.valueOf(t));
			Set<String> roles = c.roles.get(s.user);
			if (roles == null || !roles.contains("participant"))
				throw new Err(403, "forbidden", 14, "You are not a participant of the channel " + c.name + ".");
			v.channels.add(c.code);
		}
		v.id = String.valueOf(++seq);
		v.token = "st-" + hex(8);
		v.rtmpId = hex(6);
		v.creator = s.user;
		v.live = true;
		v.solo = solo;
		v.created = System.currentTimeMillis();
		videos.put(v.id, v);
		return obj("streams", video(v, true));
	}

	private Map<String, Object> streamCall(String token, String call, Map<String, Object> b) {
		Sess s = sess(b);
		Vid v = stream(token);
		if (v.creator != s.user) throw new Err(403, "forbidden", 14, "Only the stream's creator may do this.");
		if (!v.live) throw new Err(409, "stream_stopped", 16, "This stream has already stopped.");
		Map<String, Object> st = map(b.get("streams"));
		switch (call) {
			case "stop":
				v.live = false;
				v.ended = System.currentTimeMillis();
				return obj("streams", video(v, true));
			case "update":
				if (str(st, "title") == null) throw new Err(400, "bad_request", 1, "The title is missing.");
				v.title = str(st, "title");
				return obj("title", v.title, "streams", video(v, true));
			default:
				Map<String, Object> md = map(st == null ? null : st.get("metadata"));
				if (md == null || md.get("time") == null) throw new Err(400, "bad_request", 1, "The status report is missing.");
				v.metadata = md;
				return obj("streams", video(v, true));
		}
	}

	private List<Object> videoList(boolean live, Usr creator, int offset, int limit) {
		List<Object> l = new ArrayList<>();
		for (Vid v : videos.values()) if (v.live == live && (creator == null || v.creator == creator)) l.add(0, video(v, false));
		return new ArrayList<>(l.subList(Math.min(offset, l.size()), Math.min(l.size(), offset + Math.max(0, limit))));
	}

	private Map<String, Object> video(Vid v, boolean own) {
		String time = ISO.format(Instant.ofEpochMilli(v.created)), base = getUrl();
		Map<String, Object> r = obj("id", v.id, "token", v.token, "title", v.title, "name", display(v.creator), "creator", user(v.creator),
				"live", v.live, "solo", v.solo, "channels", v.channels, "created_at", time, "date_time", time,
				"thumbnail", base + "/thumbs/" + v.id + ".png", "metadata", v.metadata);
		if (v.token != null) r.put("watch_page", base + "/watch/" + v.token);
		if (v.live) r.put("hls_url", base + "/streams/" + v.token + "/index.m3u8");
		else r.put("updated_at", ISO.format(Instant.ofEpochMilli(v.ended)));
		if (v.ended > 0 && v.token != null) r.put("duration", (int) ((v.ended - v.created) / 1000));
		if (v.file != null) r.put("url", base + "/videos/" + v.id + ".mp4");
		if (own && v.live) {
			r.put("rtmp_endpoint", "rtmp://127.0.0.1:1935/live");
			r.put("rtmp_stream_id", v.rtmpId);
			r.put("url", v.token == null ? null : base + "/watch/" + v.token);
		}
		return r;
	}

	private Map<String, Object> upload(Map<String, Object> b) {
		Usr u = me(sess(b));
		byte[] file = (byte[]) b.get("file");
		String name = str(b, "filename");
		if (file == null || file.length == 0 || name == null) throw new Err(400, "bad_request", 1, "No video file was sent.");
		Vid v = new Vid();
		v.id = String.valueOf(++seq);
		v.creator = u;
		v.file = file;
		v.created = v.ended = System.currentTimeMillis();
		v.title = name;
		// files are named <rtmp_stream_id>_<millis>.mp4; such an upload takes its stream's title
		for (Vid st : videos.values())
			if (st.rtmpId != null && name.startsWith(st.rtmpId + "_") && st.title != null) v.title = st.title;
		videos.put(v.id, v);
		return obj("videos", video(v, true));
	}

	// ---------------------------------------------------------------- chat auth and heartbeats

	private Map<String, Object> pusherAuth(Map<String, Object> b) {
		me(sess(b));
		String socket = str(b, "socket_id"), channel = str(b, "channel_name");
		if (socket == null || !socket.matches("\\d+\\.\\d+") || channel == null)
			throw new Err(400, "bad_request", 1, "socket_id and channel_name are needed.");
		String room = channel.startsWith("private-channel-") && rooms.containsKey(channel.substring(16)) ? channel.substring(16)
				: channel.startsWith("private-") ? channel.substring(8) : null;
		if (room == null || !rooms.containsKey(room)) throw new Err(403, "forbidden", 14, "You may not join this chat.");
		return obj("auth", pusherSignature(socket, channel));
	}

	/** The "auth" of a private channel for a socket: key:HMAC-SHA256(secret, socket_id:channel) in hex. */
	synchronized String pusherSignature(String socket, String channel) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(pusherSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder sig = new StringBuilder();
			for (byte x : mac.doFinal((socket + ":" + channel).getBytes(StandardCharsets.UTF_8))) sig.append(String.format("%02x", x));
			return pusherKey + ":" + sig;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private Map<String, Object> heartbeat(Map<String, Object> b) {
		Sess s = sess(b);
		double lat, lng;
		try {
			lat = Double.parseDouble(str(b, "latitude"));
			lng = Double.parseDouble(str(b, "longitude"));
		} catch (RuntimeException e) {
			throw new Err(400, "bad_request", 1, "latitude and longitude must be numbers.");
		}
		if (Math.abs(lat) > 90 || Math.abs(lng) > 180) throw new Err(400, "bad_request", 1, "The position is out of range.");
		Map<String, Object> h = obj("latitude", lat, "longitude", lng, "time", ISO.format(Instant.now()),
				"user_id", s.user == null ? null : s.user.id);
		heartbeats.add(obj("session", s, "user_id", h.get("user_id"), "heartbeat", h));
		return obj("heartbeat", h);
	}

	// ---------------------------------------------------------------- helpers

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : null; }

	static String str(Map<String, Object> m, String k) {
		Object o = m == null ? null : m.get(k);
		return o == null || o instanceof Map || o instanceof List ? null : o instanceof byte[] ? new String((byte[]) o, StandardCharsets.ISO_8859_1) : o.toString();
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Map<String, Object> m, String k) {
		Object o = m == null ? null : m.get(k);
		return o instanceof List ? (List<Object>) o : Collections.emptyList();
	}

	static int num(String s, int dflt) {
		try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return dflt; }
	}

	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		RND.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	static Object[] page(String title, String text) {
		String t = title.replace("&", "&amp;").replace("<", "&lt;"), x = text.replace("&", "&amp;").replace("<", "&lt;");
		return new Object[]{"text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t
				+ "</title></head><body><h1>" + t + "</h1><p>" + x + "</p></body></html>").getBytes(StandardCharsets.UTF_8)};
	}

	/** multipart/form-data: text parts as strings, file parts (with a filename) as byte[]. */
	static Map<String, Object> multipart(byte[] raw, String contentType) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
		if (!bm.find()) throw new Err(400, "bad_request", 1, "The multipart boundary is missing.");
		String body = new String(raw, StandardCharsets.ISO_8859_1), delim = "--" + bm.group(1);
		Map<String, Object> r = new HashMap<>();
		for (String part : body.split(Pattern.quote(delim))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0) continue;
			String head = part.substring(0, h), content = part.substring(h + 4);
			if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
			Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head), f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (n.find()) r.put(n.group(1), f.find() ? content.getBytes(StandardCharsets.ISO_8859_1) : content);
		}
		return r;
	}

	/** A w x h PNG of one solid colour. */
	static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream pix = new ByteArrayOutputStream(), png = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(pix)) {
				for (int y = 0; y < h; y++) {
					z.write(0);
					for (int x = 0; x < w; x++) z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
				}
			}
			png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			chunk(png, "IHDR", new byte[]{0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
			chunk(png, "IDAT", pix.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		int n = data.length;
		out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(t);
		out.write(data);
		long c = crc.getValue();
		out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
	}

	/** Minimal JSON: objects as LinkedHashMap, arrays as ArrayList, numbers as Long/Double. */
	static final class Json {
		private final String s;
		private int i;

		private Json(String s) { this.s = s; }

		static Object parse(String s) {
			Json p = new Json(s);
			Object v = p.value();
			p.ws();
			if (p.i != s.length()) throw new IllegalArgumentException("trailing text");
			return v;
		}

		private void ws() { while (i < s.length() && s.charAt(i) <= ' ') i++; }

		private Object value() {
			ws();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				ws();
				if (s.charAt(i) == '}') { i++; return m; }
				for (;;) {
					ws();
					String k = string();
					ws();
					if (s.charAt(i++) != ':') throw new IllegalArgumentException(": expected");
					m.put(k, value());
					ws();
					char d = s.charAt(i++);
					if (d == '}') return m;
					if (d != ',') throw new IllegalArgumentException(", expected");
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				ws();
				if (s.charAt(i) == ']') { i++; return l; }
				for (;;) {
					l.add(value());
					ws();
					char d = s.charAt(i++);
					if (d == ']') return l;
					if (d != ',') throw new IllegalArgumentException(", expected");
				}
			}
			if (c == '"') return string();
			for (Object[] lit : new Object[][]{{"true", true}, {"false", false}, {"null", null}})
				if (s.startsWith((String) lit[0], i)) { i += ((String) lit[0]).length(); return lit[1]; }
			int st = i;
			while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
			String t = s.substring(st, i);
			return t.matches("-?\\d{1,18}") ? (Object) Long.valueOf(t) : Double.valueOf(t);
		}

		private String string() {
			if (s.charAt(i++) != '"') throw new IllegalArgumentException("string expected");
			StringBuilder b = new StringBuilder();
			for (char c; (c = s.charAt(i++)) != '"'; ) {
				if (c != '\\') { b.append(c); continue; }
				char e = s.charAt(i++);
				if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
				else b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
			}
			return b.toString();
		}

		/** Writes ASCII only (\\u escapes); null members are left out, as org.json does. */
		static String write(Object v) {
			StringBuilder b = new StringBuilder();
			write(b, v);
			return b.toString();
		}

		private static void write(StringBuilder b, Object v) {
			if (v instanceof Map) {
				b.append('{');
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					if (e.getValue() == null) continue;
					if (b.charAt(b.length() - 1) != '{') b.append(',');
					quote(b, e.getKey().toString());
					b.append(':');
					write(b, e.getValue());
				}
				b.append('}');
			} else if (v instanceof Collection) {
				b.append('[');
				for (Object o : (Collection<?>) v) {
					if (b.charAt(b.length() - 1) != '[') b.append(',');
					write(b, o);
				}
				b.append(']');
			} else if (v instanceof String) quote(b, (String) v);
			else b.append(v);
		}

		private static void quote(StringBuilder b, String s) {
			b.append('"');
			for (char c : s.toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		}
	}
}
