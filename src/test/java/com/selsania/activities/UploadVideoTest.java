/*
 * Tests FileUploadActivity's notifications and toasts while it uploads a temporary file to an
 * ApiServer that each test starts and points the API at. The activity is only created, so the test
 * steps the main looper itself and reads the notifications between steps. The tests read
 * notification 0 while the upload runs, 1 when it is done and 2 when it failed, and notification 0
 * must be gone at the end.
 */
package com.selsania.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.selsania.util.APIServices;
import com.selsania.util.ChatDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class UploadVideoTest {

	private ApiServer server;
	private final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void setUp() throws Exception {
		server = new ApiServer(0);
		server.start();
		ChatDriver.pointApiAt(server);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Writes size zero bytes to a temporary .mp4 file that is deleted on exit, and passes its file
	 * URI with a stream name as extras.
	 */
	private FileUploadActivity upload(int size) throws Exception {
		File video = File.createTempFile("clip", ".mp4");
		video.deleteOnExit();
		Files.write(video.toPath(), new byte[size]);
		Intent intent = new Intent().putExtra("stream_name", "abc123").putExtra("file_uri", Uri.fromFile(video));
		return Robolectric.buildActivity(FileUploadActivity.class, intent).create().get(); // leaves the looper unrun
	}

	private String title(int id) {
		Notification n = shadowOf(notifications).getNotification(id);
		// Title of the notification with that id, or null when none is posted.
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	@Test
	public void uploadShowsItsProgressAndThenDone() throws Exception {
		ChatDriver.guestRoom(); // a session with a (guest) user
		upload(200000);
		assertEquals("Upload Video to selsania.com", title(0));
		int progressMax = 0;
		// Runs one main-looper task at a time and sleeps when the looper is idle, for at most 1000
		// rounds, until the done notification appears. Reading notification 0 after each step
		// records the largest progress maximum, which must equal the file size of 200000.
		for (int i = 0; i < 1000 && title(1) == null; i++) {
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(10);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
			Notification running = shadowOf(notifications).getNotification(0);
			if (running != null)
				progressMax = Math.max(progressMax, running.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		}
		assertEquals(200000, progressMax);
		assertEquals("Video Upload to selsania.com done", title(1));
		assertNull(title(0));
		assertEquals("File has been uploaded", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploadWithoutALoggedInUserFails() throws Exception {
		// Requests only a session and waits for it, so the upload starts with no user logged in.
		boolean[] session = new boolean[1];
		APIServices.getInstance().requestSession(new APIServices.ResponseCallback() {
			public void onSuccess(Object r) { session[0] = true; }
			public void onError(Throwable e, Object r) { }
		});
		ChatDriver.waitFor(() -> session[0]);
		FileUploadActivity activity = upload(1000);
		// Failure must post notification 2, remove notification 0, ask for a login in a toast, and
		// finish the activity.
		ChatDriver.waitFor(() -> title(2) != null);
		assertEquals("Video Upload to selsania.com failed", title(2));
		assertNull(title(0));
		assertEquals("Please log in first.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
