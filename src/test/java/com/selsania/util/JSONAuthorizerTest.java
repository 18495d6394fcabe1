package com.selsania.util;

import static org.junit.Assert.*;

import com.pusher.client.AuthorizationFailureException;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class JSONAuthorizerTest {

	private HttpServer server;
	private volatile String received;
	private volatile int status;
	private volatile String answer;

	private String start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/pusher/auth", ex -> {
			received = ex.getRequestHeaders().getFirst("Content-Type") + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			byte[] b = answer.getBytes("UTF-8");
			ex.sendResponseHeaders(status, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void postsSessionSocketAndChannelAndReturnsTheAnswer() throws Exception {
		status = 200;
		answer = "{\"auth\":\"key:abc123\"}";
		String result = new JSONAuthorizer(start(), "s1").authorize("private-room7", "123.456");

		assertEquals(answer, result);
		assertTrue(received.startsWith("application/json "));
		JSONObject body = new JSONObject(received.substring(received.indexOf(' ') + 1));
		assertEquals("s1", body.getString("session"));
		assertEquals("123.456", body.getString("socket_id"));
		assertEquals("private-room7", body.getString("channel_name"));
	}

	@Test
	public void refusedOrErrorAnswersFailTheAuthorization() throws Exception {
		JSONAuthorizer authorizer = new JSONAuthorizer(start(), "s1");
		status = 403;
		answer = "{\"message\":\"no\"}";
		try {
			authorizer.authorize("private-room7", "1.2");
			fail("403 accepted");
		} catch (AuthorizationFailureException expected) {
		}
		status = 200;
		answer = "{\"error\":\"not_allowed\"}";
		try {
			authorizer.authorize("private-room7", "1.2");
			fail("error answer accepted");
		} catch (AuthorizationFailureException expected) {
		}
	}
}
