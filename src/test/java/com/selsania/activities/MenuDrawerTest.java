/*
 * Drives MenuActivity through Robolectric with a MenuHarness that is logged in before every test
 * and stopped after it. The helper pick taps a drawer entry by position and returns the activity
 * that tap started, so each test follows an entry into what it opens: the settings at entry 5,
 * logout at entry 6, and the list screens at entries 0 to 3. Results are checked on the Android
 * side through Robolectric shadows and on the server side through h.post, with MenuHarness.await
 * polling for answers that arrive asynchronously.
 */
package com.selsania.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.ListView;

import com.selsania.R;
import com.selsania.ui.MenuHarness;
import com.selsania.ui.PreferenceFragment;
import com.selsania.util.APIServices;
import com.selsania.util.NetworkStateReceiver;
import com.selsania.util.PreferenceEnum;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 4, 6 and 7: settings from the drawer, logging out, location heartbeats. */
@RunWith(RobolectricTestRunner.class)
public class MenuDrawerTest {
	/**
	 * Created fresh for each test; setUp logs it in with a fixed account before any menu is shown.
	 */
	private MenuHarness h;

	@Before
	public void setUp() throws Exception {
		h = new MenuHarness();
		h.logIn("di@mail.example");
	}

	@After
	public void tearDown() {
		h.stop();
	}

	/**
	 * Passes the position as both position and id, so the drawer's item listener sees the same
	 * entry whichever it reads. getNextStartedActivity takes the intent off Robolectric's queue,
	 * and it returns null when the entry only swaps a fragment instead of starting an activity.
	 */
	private static Intent pick(MenuActivity menu, int entry) {
		((ListView) menu.findViewById(R.id.menu_drawer_list)).performItemClick(null, entry, entry);
		return shadowOf(menu).getNextStartedActivity();
	}

	@Test
	public void settingsShowTheStreamValuesAndThePrivacyPage() {
		Intent settings = pick(h.showMenu(), 5);
		// The settings intent from the drawer is fed to a new PreferenceActivity; setup runs
		// create, start and resume, so the fragment exists under android.R.id.content before it is
		// looked up.
		PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class, settings).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		ListPreference bitrate = (ListPreference) fragment.findPreference(PreferenceEnum.PREF_BITRATE_KEY.getValue());
		// The summaries show the stored values in readable units. After setValue("1500000") the
		// summary must read 1.5 Mbit/s, which proves it follows later changes and not only the
		// first load.
		assertEquals("500 Kbit/s", bitrate.getSummary().toString());
		assertEquals("64 Kbit/s", fragment.findPreference(PreferenceEnum.PREF_AUDIO_BITRATE_KEY.getValue()).getSummary().toString());
		assertEquals("44.1kHz", fragment.findPreference(PreferenceEnum.PREF_AUDIO_SAMPLERATE_KEY.getValue()).getSummary().toString());
		bitrate.setValue("1500000");
		assertEquals("1.5 Mbit/s", bitrate.getSummary().toString());

		Preference pp = fragment.findPreference(PreferenceEnum.PREF_PP.getValue());
		// The click listener is called directly instead of through the list. The intent it starts
		// must open PpActivity, whose WebView has to load a URL ending in /privacy.
		pp.getOnPreferenceClickListener().onPreferenceClick(pp);
		Intent privacy = shadowOf(activity).getNextStartedActivity();
		PpActivity page = Robolectric.buildActivity(PpActivity.class, privacy).setup().get();
		assertTrue(shadowOf((WebView) page.findViewById(R.id.webView_TosPp)).getLastLoadedUrl().endsWith("/privacy"));
	}

	@Test
	public void logoutForgetsTheLoginAndTheNextLaunchStartsLoggedOut() throws Exception {
		// The login preferences are reached through the shown menu. The Facebook keys are written
		// with commit, so they exist before the logout runs.
		SharedPreferences login = h.showMenu().getSharedPreferences("com.selsania.login", Context.MODE_PRIVATE);
		// What a Facebook login leaves (SelectNextSigningActivity) must go as well.
		login.edit().putString(APIServices.UserManagement.LOGIN_FB_TOKEN, "fbtoken")
				.putInt(APIServices.UserManagement.LOGIN_PROVIDER, APIServices.SocialProvider.facebook.hashCode()).commit();
		MenuActivity menu = h.controller.get();

		// Entry 6 must start StartScreenActivity and finish the menu. It must also drop the API
		// session, so that getSession throws NoValidSessionException, and remove both the password
		// and the Facebook token from the login preferences.
		Intent start = pick(menu, 6);
		assertEquals(StartScreenActivity.class.getName(), start.getComponent().getClassName());
		assertTrue(menu.isFinishing());
		try {
			APIServices.getInstance().getSession();
			fail("the session outlived the logout");
		} catch (APIServices.NoValidSessionException expected) {
		}
		assertFalse(login.contains(APIServices.UserManagement.LOGIN_FIELD_PASSWORD));
		assertFalse(login.contains(APIServices.UserManagement.LOGIN_FB_TOKEN));

		// A fresh LauncherActivity picks its next screen asynchronously. peekNextStartedActivity
		// polls without consuming the intent, so getNextStartedActivity can still read it on the
		// next line.
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		MenuHarness.await("the launcher's choice", () -> shadowOf(launcher).peekNextStartedActivity() != null);
		assertEquals(StartScreenActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void onlyTheShownScreenListensForTheNetwork() {
		// The video lists' shared receiver, there from the start so it isn't counted as a screen's.
		NetworkStateReceiver.getInstance();
		MenuActivity menu = h.showMenu();
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// The connectivity receivers are counted once the menu is shown. After each switch through
		// entries 1, 2, 3, 0, 3, 1 the count must be the same, so a screen that registers when
		// shown has to unregister when it is replaced.
		int receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(change).size();
		for (int entry : new int[]{1, 2, 3, 0, 3, 1}) {
			pick(menu, entry);
			MenuHarness.idle();
			assertEquals("after entry " + entry, receivers, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(change).size());
		}
	}

	@Test
	public void positionsGoOutAsHeartbeatsWhileTheMenuIsShown() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The network provider is enabled before showMenu, and the simulated fix below is
		// delivered on that provider.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		h.showMenu();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(54.32);
		here.setLongitude(10.13);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
		// Polls the server's recent heartbeats until exactly one exists. Its latitude and
		// longitude must match the simulated fix within 1e-9.
		MenuHarness.await("the heartbeat", () -> h.post("/heartbeat/recent", new JSONObject()).getJSONArray("heartbeats").length() == 1);
		JSONArray beats = h.post("/heartbeat/recent", new JSONObject()).getJSONArray("heartbeats");
		assertEquals(54.32, beats.getJSONObject(0).getDouble("latitude"), 1e-9);
		assertEquals(10.13, beats.getJSONObject(0).getDouble("longitude"), 1e-9);

		// Paused, the menu stops tracking.
		h.controller.pause();
		shadowOf(lm).simulateLocation(here);
		// After pause the same fix is simulated again. The sleep followed by idle gives any upload
		// time to arrive, and the count must still be 1.
		Thread.sleep(300);
		MenuHarness.idle();
		assertEquals(1, h.post("/heartbeat/recent", new JSONObject()).getJSONArray("heartbeats").length());
		// Puts the activity back into the resumed state before tearDown runs.
		h.controller.resume();
	}
}
