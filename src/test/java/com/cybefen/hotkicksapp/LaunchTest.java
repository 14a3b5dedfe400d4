package com.cybefen.hotkicksapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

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

		waitFor(() -> diData.preferencesGetName().equals("Me"));
		assertFalse(diData.preferencesGetToken().equals(""));
		assertEquals(api("GET", "user", diData.preferencesGetToken(), null).getString("countryCode"), diData.preferencesGetCountryCode());
		LinearLayout yes = activity.findViewById(R.id.layYesPoints);
		waitFor(() -> ((LinearLayout.LayoutParams) yes.getLayoutParams()).weight == 30f);
		assertEquals(View.GONE, activity.findViewById(R.id.btnInbox).getVisibility());

		View splash = activity.findViewById(R.id.splash);
		waitFor(() -> splash.getAnimation() != null);
		assertEquals(1000, splash.getAnimation().getDuration());
	}

	@Test
	public void inboxBadgeCountsWaitingChallengesAndReplays() throws Exception {
		DataInterface diData = signIn();
		String shooter = player("Shooter", "FR");
		api("POST", "shoot", shooter, "{\"direction\":\"L\",\"opponentId\":\"" + diData.preferencesGetUserId() + "\",\"soundClipUrl\":\"\"}");
		api("POST", "shoot", diData.preferencesGetToken(), "{\"direction\":\"R\",\"opponentId\":\"" + VANESSA + "\",\"soundClipUrl\":\"\"}");

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> activity.findViewById(R.id.btnInbox).getVisibility() == View.VISIBLE);
		assertEquals("2", ((TextView) activity.findViewById(R.id.btnInboxText)).getText().toString());
	}
}
