package com.selsania.util;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;

/** The stop call the streaming screen makes in onStop, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStreamCallsTest {

	@Test
	public void stopEndsTheStreamAndASecondStopIsRefused() throws Exception {
		ApiServer server = new ApiServer(0);
		server.start();
		try {
			ChatDriver.pointApiAt(server);
			ChatDriver.guestRoom();
			final JSONObject[] answers = new JSONObject[2];
			APIServices.ResponseCallback callback = new APIServices.ResponseCallback() {
				public void onSuccess(Object response) {
					answers[0] = (JSONObject) response;
				}

				public void onError(Throwable e, Object errorResponse) {
					answers[1] = (JSONObject) errorResponse;
				}
			};
			APIServices.getInstance().ChannelServices.stopStream(ChatDriver.streamToken, callback);
			ChatDriver.waitFor(() -> answers[0] != null);
			assertFalse(answers[0].getJSONObject("streams").getBoolean("live"));

			APIServices.getInstance().ChannelServices.stopStream(ChatDriver.streamToken, callback);
			ChatDriver.waitFor(() -> answers[1] != null);
			assertEquals("stream_stopped", answers[1].getString("error"));
		} finally {
			server.stop();
		}
	}
}
