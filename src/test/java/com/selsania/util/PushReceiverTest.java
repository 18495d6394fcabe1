package com.selsania.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import com.selsania.activities.LauncherActivity;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.NotificationFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

	@Test
	public void setupTakesOffAndItsNotificationOpensTheLauncher() {
		Application app = RuntimeEnvironment.getApplication();
		UAirship.land();
		PushReceiver.SetupUrbanAirship(app, false);

		UAirship airship = UAirship.shared();
		assertFalse(airship.getAirshipConfigOptions().inProduction);
		assertTrue(airship.getLocationManager().isLocationUpdatesEnabled());
		assertFalse(airship.getLocationManager().isBackgroundLocationAllowed());
		PushManager push = airship.getPushManager();
		assertTrue(push.getUserNotificationsEnabled());

		Bundle payload = new Bundle();
		payload.putString(PushMessage.EXTRA_ALERT, "Ann is live now");
		PushMessage message = new PushMessage(payload);
		NotificationFactory factory = push.getNotificationFactory();
		Notification n = factory.createNotification(message, factory.getNextId(message));

		assertEquals("Selsania", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Ann is live now", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertTrue(Arrays.equals(new long[] {0, 300, 100, 300}, n.vibrate));
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(LauncherActivity.class.getName(), opens.getComponent().getClassName());
		assertTrue((opens.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
