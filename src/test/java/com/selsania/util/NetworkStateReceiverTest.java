package com.selsania.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {

	/** Counts what it is told; "+" for available, "-" for unavailable. */
	static class Recorder implements NetworkStateReceiver.NetworkStateReceiverListener {
		final StringBuilder told = new StringBuilder();

		public void networkAvailable() {
			told.append('+');
		}

		public void networkUnavailable() {
			told.append('-');
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	private void broadcast(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null);
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		if (!connected)
			intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registeredReceiverTellsListenersWhenTheNetworkGoesAndComes() {
		NetworkStateReceiver receiver = new NetworkStateReceiver();
		Recorder first = new Recorder(), removed = new Recorder();
		receiver.addListener(first);
		receiver.addListener(first);
		receiver.addListener(removed);
		receiver.removeListener(removed);
		app.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		broadcast(false);
		broadcast(true);
		assertEquals("-+", first.told.toString());
		assertEquals("", removed.told.toString());
	}

	@Test
	public void sharedInstanceReceivesBroadcastsWithoutBeingRegisteredByTheCaller() throws Exception {
		// The shared receiver is registered on the application of the test that first asked for it.
		java.lang.reflect.Field instance = NetworkStateReceiver.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Recorder recorder = new Recorder();
		NetworkStateReceiver.getInstance().addListener(recorder);
		broadcast(false);
		assertEquals("-", recorder.told.toString());
		NetworkStateReceiver.getInstance().removeListener(recorder);
	}
}
