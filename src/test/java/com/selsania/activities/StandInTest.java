package com.selsania.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.Session;
import com.selsania.Selsania;
import com.selsania.util.ChatDriver;
import com.selsania.util.SocialUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import server.ApiServer;

/** Shared by the job tests: the app is pointed (PREF_API_URL) at a fresh ApiServer stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

	protected final Application app = RuntimeEnvironment.getApplication();
	protected ApiServer server;

	@Before
	public void pointAppAtStandIn() throws Exception {
		server = new ApiServer(0);
		server.start();
		// static state of an earlier test: the API singleton, the logged-in user, social logins
		Selsania.loggedInUser = null;
		SocialUtils.removeLogin(app);
		Session.setActiveSession(null);
		ChatDriver.pointApiAt(server);
	}

	@After
	public void stopStandIn() {
		server.stop();
	}

	/** Runs the main looper until the condition holds (at most 10 s). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Waits for an activity of that class to be started and returns its intent. */
	protected Intent started(Class<?> activity) throws InterruptedException {
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/** A POST to the stand-in as the app sends it; the answer's JSON, error answers too. */
	protected JSONObject call(String path, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.ISO_8859_1));
		}
		try (InputStream in = c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** A new session of the stand-in. */
	protected String hello() throws Exception {
		return call("/hello", new JSONObject()).getString("session");
	}

	/** Signs up a confirmed account; returns a session logged in with it. */
	protected String account(String email, String password) throws Exception {
		String session = hello();
		call("/user/create", new JSONObject().put("session", session).put("login", email).put("password", password));
		server.verifyEmail(email);
		call("/user/login", new JSONObject().put("session", session).put("login", email).put("password", password));
		return session;
	}

	/** Connects a social identity (as the profile screen does) to the account of the session. */
	protected void connect(String session, String provider, String token, String secret) throws Exception {
		call("/user/connect", new JSONObject().put("session", session).put("social_identities",
				new JSONObject().put("provider", provider).put("oauth_token", token).put("oauth_secret", secret)));
	}
}
