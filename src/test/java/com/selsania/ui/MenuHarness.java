package com.selsania.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.selsania.Selsania;
import com.selsania.activities.MenuActivity;
import com.selsania.util.APIServices;
import com.selsania.util.BlockingClickListener;
import com.selsania.util.ChatDriver;
import com.selsania.util.NetworkStateReceiver;
import com.selsania.util.SocialUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import server.ApiServer;

/** The stand-in server, a user logged in through APIServices, and the menu shown for that user. */
public class MenuHarness {
	public static final String PASSWORD = "secret1";
	public final ApiServer server;
	public ActivityController<MenuActivity> controller;

	public MenuHarness() throws Exception {
		server = new ApiServer(0);
		server.setAutoVerify(true);
		server.start();
		// Static state from earlier tests: a fresh APIServices on this server, a fresh shared receiver.
		reset(NetworkStateReceiver.class, "instance");
		Selsania.loggedInUser = null;
		SocialUtils.removeLogin(RuntimeEnvironment.getApplication());
		BlockingClickListener.unblock();
		ChatDriver.pointApiAt(server);
	}

	private static void reset(Class<?> cls, String field) throws Exception {
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Signs up (confirmed at once) and logs in as email, as LoginActivity does. */
	public void logIn(String email) throws Exception {
		APIServices api = APIServices.getInstance();
		Result r = new Result();
		api.requestSession(r);
		r.await();
		r = new Result();
		api.UserServices.create(email, PASSWORD, r);
		r.await();
		r = new Result();
		api.UserServices.loginWithCredentials(email, PASSWORD, r);
		r.await();
	}

	public MenuActivity showMenu() {
		controller = Robolectric.buildActivity(MenuActivity.class).setup();
		idle();
		return controller.get();
	}

	public void stop() {
		if (controller != null)
			controller.pause().stop().destroy();
		server.stop();
	}

	/** A raw call to the stand-in with this app's session, for what the app only sends. */
	public JSONObject post(String path, JSONObject body) throws Exception {
		body.put("session", APIServices.getInstance().getSession());
		HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return new JSONObject(s.next());
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (at most ~10 s). */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			idle();
			if (Boolean.TRUE.equals(condition.call()))
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Lays the list out and returns its row at position (which must be on screen). */
	public static View row(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Sets the device online or offline and sends the connectivity broadcast. */
	public static void network(boolean connected) {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		if (!connected)
			intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		app.sendBroadcast(intent);
		idle();
	}

	/** A callback that keeps what it was told. */
	public static class Result implements APIServices.ResponseCallback {
		public volatile Object response, error;
		public volatile boolean done;

		public void onSuccess(Object response) {
			this.response = response;
			done = true;
		}

		public void onError(Throwable e, Object errorResponse) {
			error = errorResponse != null ? errorResponse : e;
			done = true;
		}

		/** Waits for a success and returns it. */
		public Object await() throws Exception {
			MenuHarness.await("an answer", () -> done);
			assertNull("error: " + error, error);
			return response;
		}
	}
}
