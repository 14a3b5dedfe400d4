/*
 * Tests the launch screens against the game server: the first launch's incognito login and points
 * bar, how long each launcher listens for shakes, and the inbox badge. Each test builds the screen
 * with Robolectric and uses waitFor for the login and counts that arrive in the background.
 */
package com.cybefen.hotkicksapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

public class LaunchTest extends Harness {

	@Test
	public void firstLaunchLogsInIncognitoAndShowsTrainerPointsAndSplashFade() throws Exception {
		// The server already keeps 30 points for this device's player (the app was installed before).
		String token = api("POST", "token/incognito", null, "{\"deviceId\":\"" + deviceId + "\"}").getString("token");
		api("POST", "points", token, "{\"points\":30}");

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		DataInterface diData = new DataInterface(app);
		// Created on the waving clip, resumed on the first idle loop clip.
		assertTrue(shadowOf((MyVideoView) activity.findViewById(R.id.videoView)).getVideoURIString().endsWith("/" + R.raw.wl_vanesablinksh_v1));

		// The name arrives only after login has finished and the profile is stored.
		waitFor(() -> diData.preferencesGetName().equals("Me"));
		assertFalse(diData.preferencesGetToken().equals(""));
		assertEquals(api("GET", "user", diData.preferencesGetToken(), null).getString("countryCode"), diData.preferencesGetCountryCode());
		LinearLayout yes = activity.findViewById(R.id.layYesPoints);
		// The 30 server points show as the weight of the yes part of the points bar.
		waitFor(() -> ((LinearLayout.LayoutParams) yes.getLayoutParams()).weight == 30f);
		// No challenge or replay waits for a new player, so the inbox stays hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.btnInbox).getVisibility());

		View splash = activity.findViewById(R.id.splash);
		// The fade starts some time after setup, so the test waits for it.
		waitFor(() -> splash.getAnimation() != null);
		assertEquals(1000, splash.getAnimation().getDuration());
	}

	/** Each launcher listens for shakes only while shown, and leaving it within a second stops its splash fade. */
	@Test
	public void launchersShakeOnlyWhileShownAndLeaveNoSplashBehind() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// A shadow accelerometer gives the launchers a sensor to register with.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		List<Throwable> timerCrashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions thrown on java.util.Timer threads, named Timer-N, after a screen is gone are
		// collected here so that they can be checked.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			if (thread.getName().startsWith("Timer"))
				timerCrashes.add(e);
		});
		try {
			for (Class<? extends Activity> launcher : Arrays.asList(MainActivity.class, MainTouchActivity.class, MainSwipeActivity.class)) {
				ActivityController<? extends Activity> screen = Robolectric.buildActivity(launcher).setup();
				screen.pause();
				// Pause must remove the listener, and resume must add it back.
				assertTrue(launcher.getSimpleName(), shadowOf(sensors).getListeners().isEmpty());
				screen.resume();
				assertFalse(shadowOf(sensors).getListeners().isEmpty());
				screen.pause().stop().destroy();
			}
			// Longer than the one-second splash delay, so any splash timer left by a destroyed
			// screen fires before the check.
			Thread.sleep(1500);
		} finally {
			// The old handler is restored even when an assertion fails.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals(Arrays.asList(), timerCrashes);
	}

	@Test
	public void inboxBadgeCountsWaitingChallengesAndReplays() throws Exception {
		DataInterface diData = signIn();
		String shooter = player("Shooter", "FR");
		// One challenge waits for this player, and its own kick at VANESSA leaves one replay, so
		// the badge reads 2.
		api("POST", "shoot", shooter, "{\"direction\":\"L\",\"opponentId\":\"" + diData.preferencesGetUserId() + "\",\"soundClipUrl\":\"\"}");
		api("POST", "shoot", diData.preferencesGetToken(), "{\"direction\":\"R\",\"opponentId\":\"" + VANESSA + "\",\"soundClipUrl\":\"\"}");

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> activity.findViewById(R.id.btnInbox).getVisibility() == View.VISIBLE);
		assertEquals("2", ((TextView) activity.findViewById(R.id.btnInboxText)).getText().toString());
	}
}
