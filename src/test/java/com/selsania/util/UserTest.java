package com.selsania.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.selsania.Selsania;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

	private HttpServer server;

	@After
	public void tearDown() {
		if (server != null)
			server.stop(0);
	}

	@Test
	public void parsesLoginAnswerProfileAndStreamCreator() throws Exception {
		User user = new User(new JSONObject("{\"user_id\":42,\"real_name\":\"Ann Lee\",\"bio\":\"hi\",\"location\":\"Kiel\","
				+ "\"website\":\"ann.example\",\"email\":\"ann@x.example\",\"twitter\":\"annl\",\"facebook\":\"Ann L\","
				+ "\"image_url\":\"/img/42.jpg\",\"display_name\":\"ann\"}"));
		assertEquals("42", user.getUserID());
		assertEquals("Ann Lee", user.getFullName());
		assertEquals("hi", user.getAbout());
		assertEquals("Kiel", user.getLocation());
		assertEquals("ann.example", user.getWebsite());
		assertEquals("ann@x.example", user.getEmail());
		assertEquals("annl", user.getTwitter());
		assertEquals("Ann L", user.getFacebook());
		assertEquals("/img/42.jpg", user.getImageURL());
		assertEquals("ann", user.getDisplayName());

		// A later profile without an ID keeps the ID; fields it lacks or sets to null are cleared.
		user.parse(new JSONObject("{\"real_name\":\"Ann B\",\"twitter\":null}"));
		assertEquals("42", user.getUserID());
		assertEquals("Ann B", user.getFullName());
		assertNull(user.getTwitter());
		assertNull(user.getAbout());

		User creator = new User(new JSONObject("{\"id\":\"7\",\"name\":\"guest_7\"}"));
		assertEquals("7", creator.getUserID());
		assertEquals("guest_7", creator.getDisplayName());
		assertNull(creator.getFullName());
	}

	@Test
	public void commitSendsOnlyTheChangedFieldsOnce() throws Exception {
		final List<JSONObject> updates = new ArrayList<JSONObject>();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/hello", ex -> answer(ex, "{\"session\":\"s1\",\"url\":\"" + base + "\"}"));
		server.createContext("/account/update_profile", ex -> {
			try {
				synchronized (updates) {
					updates.add(new JSONObject(new String(ex.getRequestBody().readAllBytes(), "UTF-8")));
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			answer(ex, "{}");
		});
		server.start();

		// A fresh APIServices that reads its head URL from the preferences.
		Field singleton = APIServices.class.getDeclaredField("singleton");
		singleton.setAccessible(true);
		singleton.set(null, null);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(PreferenceEnum.PREF_API_URL.getValue(), base).commit();

		User user = new User(new JSONObject("{\"user_id\":\"5\",\"real_name\":\"Old\",\"bio\":\"Bio\"}"));
		Selsania.loggedInUser = user;
		User.UserChangeTransaction transact = user.beginTransaction();
		final boolean[] done = new boolean[1];
		transact.setCallback(new APIServices.ResponseCallback() {
			public void onSuccess(Object response) {
				done[0] = true;
			}

			public void onError(Throwable e, Object errorResponse) {
				fail("update failed: " + e);
			}
		});
		transact.setFullName("New");
		transact.setAbout("Bio");
		assertTrue(transact.isChanged());

		// Without a session nothing is sent and the edit stays pending.
		try {
			transact.commit();
			fail("commit without a session");
		} catch (APIServices.NoValidSessionException expected) {
		}
		assertTrue(transact.isChanged());

		final boolean[] hello = new boolean[1];
		APIServices.getInstance().requestSession(new APIServices.ResponseCallback() {
			public void onSuccess(Object response) {
				hello[0] = true;
			}

			public void onError(Throwable e, Object errorResponse) {
				fail("hello failed: " + e);
			}
		});
		waitFor(hello);

		transact.commit();
		assertFalse(transact.isChanged());
		waitFor(done);
		assertEquals(1, updates.size());
		JSONObject sent = updates.get(0);
		assertEquals("s1", sent.getString("session"));
		assertEquals("New", sent.getString("real_name"));
		assertFalse(sent.has("bio"));
		assertFalse(sent.has("location"));
		assertFalse(sent.has("website"));
		assertFalse(sent.has("email"));
		assertEquals("New", user.getFullName());
	}

	private static void answer(HttpExchange ex, String json) throws java.io.IOException {
		byte[] b = json.getBytes("UTF-8");
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	private static void waitFor(boolean[] flag) throws InterruptedException {
		for (int i = 0; i < 200 && !flag[0]; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no answer in time", flag[0]);
	}
}
