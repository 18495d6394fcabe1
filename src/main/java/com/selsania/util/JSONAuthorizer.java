/*
 * Authorizes Pusher private channel subscriptions with one blocking HTTP call per channel, using
 * the session given at construction. authorize builds the JSON body, posts it, reads the answer
 * with read, and checks the status and an "error" key before returning the text as it is. Each
 * IOException or JSONException becomes an AuthorizationFailureException, and the connection is
 * disconnected on every path.
 */
package com.selsania.util;

import com.pusher.client.AuthorizationFailureException;
import com.pusher.client.Authorizer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Pusher authorizer for the private chat channels. Pusher calls authorize() on its own event
 * thread, so the request is a blocking one: POST {api node}/pusher/auth with the JSON body
 * {"session", "socket_id", "channel_name"}. The answer ({"auth": ...}) is returned unchanged; a
 * non-2xx answer or one carrying "error" fails the authorization.
 */
public class JSONAuthorizer implements Authorizer {

	public static final String AUTH_PATH = "/pusher/auth";

	private final String apiNodeUrl;
	private final String session;

	public JSONAuthorizer(String apiNodeUrl, String session) {
		this.apiNodeUrl = apiNodeUrl;
		this.session = session;
	}

	@Override
	public String authorize(String channelName, String socketId) throws AuthorizationFailureException {
		HttpURLConnection connection = null;
		try {
			JSONObject data = new JSONObject();
			data.put("session", session);
			data.put("socket_id", socketId);
			data.put("channel_name", channelName);
			// The body is encoded once, so the fixed length given below matches the bytes written.
			byte[] body = data.toString().getBytes("UTF-8");

			connection = (HttpURLConnection) new URL(apiNodeUrl + AUTH_PATH).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			// Because the length is known in advance, the body is streamed without being buffered.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();

			int status = connection.getResponseCode();
			boolean ok = status >= 200 && status < 300;
			// A non-2xx answer is read from the error stream, which may be null; read turns that
			// case into an empty string.
			String answer = read(ok ? connection.getInputStream() : connection.getErrorStream());
			if (!ok) {
				throw new AuthorizationFailureException("Authorization of " + channelName + " failed with HTTP "
						+ status + ": " + answer);
			}
			// A 2xx answer that is not JSON throws JSONException, which is wrapped below.
			if (new JSONObject(answer).has("error")) {
				throw new AuthorizationFailureException("Authorization of " + channelName + " refused: " + answer);
			}
			return answer;
		} catch (IOException e) {
			throw new AuthorizationFailureException(e);
		} catch (JSONException e) {
			throw new AuthorizationFailureException(e);
		} finally {
			// The connection is null only when a failure happened before openConnection.
			if (connection != null)
				connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		// A null stream reads as the empty string.
		if (in == null)
			return "";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) != -1)
			bytes.write(buffer, 0, n);
		in.close();
		// The bytes are decoded as UTF-8 only after the whole stream has been read, so a character
		// split across buffer reads decodes correctly.
		return bytes.toString("UTF-8");
	}
}
