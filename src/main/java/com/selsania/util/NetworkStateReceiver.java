package com.selsania.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selsania.Selsania;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Receives ConnectivityManager.CONNECTIVITY_ACTION and tells its listeners whether a network is
 * connected. The registering code registers it for that action; getInstance() returns a shared
 * receiver that is registered on the application context.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	public interface NetworkStateReceiverListener {
		void networkAvailable();

		void networkUnavailable();
	}

	private static NetworkStateReceiver instance;

	/** A listener added twice is told once. */
	private final Set<NetworkStateReceiverListener> listeners = new LinkedHashSet<NetworkStateReceiverListener>();

	public NetworkStateReceiver() {
	}

	/**
	 * The shared receiver. The first call registers it for connectivity broadcasts on the
	 * application context.
	 */
	public static synchronized NetworkStateReceiver getInstance() {
		if (instance == null) {
			instance = new NetworkStateReceiver();
			Selsania.getAppContext().registerReceiver(instance,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		return instance;
	}

	public synchronized void addListener(NetworkStateReceiverListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeListener(NetworkStateReceiverListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		boolean available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
				&& netInfo != null && netInfo.isConnected();

		// A copy, so a listener may remove itself while being told.
		ArrayList<NetworkStateReceiverListener> current;
		synchronized (this) {
			current = new ArrayList<NetworkStateReceiverListener>(listeners);
		}
		for (NetworkStateReceiverListener listener : current) {
			if (available)
				listener.networkAvailable();
			else
				listener.networkUnavailable();
		}
	}
}
