/*
 * Tests the falling-ball game in MainTouchActivity. Start begins a round that plays the warm-up
 * clips in order while balls drop through four rows; tapping a visible ball scores, and a ball
 * that is never tapped ends the round as a loss. The Choreographer is paused, so animations only
 * advance when the main looper clock moves, and fall times are measured in that clock. complete
 * calls the video's completion listener, and advance calls changeVideo directly to step through
 * whole levels. startRound signs in, loads the sequence and presses Start, and it sets the
 * activity, start and sequence fields that the helpers share.
 */
package com.cybefen.hotkicksapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

public class TouchGameTest extends Harness {

	/**
	 * Raw resource ids for the two outcome clips, compared by playing() with the last segment of
	 * the video URI.
	 */
	static final int LOSER = 2131034143, WINNER = 2131034147;

	MainTouchActivity activity;
	View start;
	/**
	 * Loaded by startRound; levels are counted in passes through this array.
	 */
	JSONArray sequence;

	@Before
	public void clockDrivesAnimations() {
		// With frames paused, balls move only as far as the looper clock is advanced, not with
		// real time.
		ShadowChoreographer.setPaused(true);
	}

	/** Start plays the clips in turn while balls fall; a tapped ball plays the plus sound; a missed one loses. */
	@Test
	public void startPlaysClipsWhileBallsFallAndAMissedBallLosesTheRound() throws Exception {
		List<ShadowMediaPlayer> sounds = new ArrayList<>();
		// Records every MediaPlayer shadow created during the test, so the tap sounds can be
		// checked afterwards.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		startRound();
		assertEquals(View.GONE, start.getVisibility());
		assertTrue(playing(clip(0)));

		int taps = 0;
		// 120 steps of 50 ms advance the looper by 6 s in total. Each step also sleeps 50 ms of
		// real time so background work can post, then taps every ball that is visible.
		for (int i = 0; i < 120; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			for (View ball : falling()) {
				ball.performClick();
				taps++;
			}
		}
		assertTrue(taps > 0);
		assertEquals(View.GONE, start.getVisibility());
		List<ShadowMediaPlayer> plus = sounds.stream().filter(s -> s.getSourceResId() == R.raw.plus_point_v1).collect(Collectors.toList());
		assertFalse(plus.isEmpty());
		// Each tap's sound player is released when the next tap makes a new one.
		assertTrue(plus.subList(0, plus.size() - 1).stream().allMatch(s -> s.getState() == ShadowMediaPlayer.State.END));
		assertEquals(1f, ((LinearLayout.LayoutParams) activity.findViewById(R.id.layYesPoints).getLayoutParams()).weight, 0);

		// Ending the first entry's repeats moves playback on to the second clip.
		complete(repeats(0));
		assertTrue(playing(clip(1)));
		long fall = fallUntilLoss();
		// No ball is tapped now, and the loss comes between 4.8 s and 5.2 s after the first ball
		// appears at this level.
		assertTrue(fall + " ms", fall > 4800 && fall < 5200);
		assertTrue(playing(LOSER));
	}

	/** Levels: the third falls faster (red bar); Start after a loss restarts at level 0's first clip; the third level's end wins. */
	@Test
	public void thirdLevelFallsFasterRestartBeginsAgainAndThirdLevelIsWon() throws Exception {
		startRound();
		int pass = 0;
		// pass is the total of repeatCount over the whole sequence, which is the number of clips
		// in one level.
		for (int i = 0; i < sequence.length(); i++)
			pass += repeats(i);
		// Two full levels plus the first entry of the third, so the third level's second clip is
		// playing.
		advance(2 * pass + repeats(0));
		assertTrue(playing(clip(1)));
		long fall = fallUntilLoss();
		// The third level loses faster, in 1.5 to 4.5 s against about 5 s at the first level.
		assertTrue(fall + " ms", fall > 1500 && fall < 4500);
		waitFor(() -> barColor() == app.getResources().getColor(android.R.color.holo_red_light));

		// Start after a loss goes back to level 0: first clip, green bar.
		start.performClick();
		assertEquals(View.GONE, start.getVisibility());
		assertTrue(playing(clip(0)));
		waitFor(() -> barColor() == app.getResources().getColor(android.R.color.holo_green_light));
		// Leaves the round one clip short of the end of the third level; the winner clip must not
		// play yet.
		advance(3 * pass - 2);
		assertFalse(playing(WINNER));
		// One completion through the listener ends the third level, which plays the winner clip
		// and shows Start again.
		complete(1);
		assertTrue(playing(WINNER));
		assertEquals(View.VISIBLE, start.getVisibility());
	}

	/** The touch screen's own incognito login and inbox: the badge counts the challenge and Inbox opens the defend screen. */
	@Test
	public void touchScreenLogsInIncognitoAndItsInboxOpensTheDefendScreen() throws Exception {
		// Gets the incognito user id for the harness deviceId straight from the server, so the
		// shot can target the player the activity will log in as.
		String me = api("POST", "token/incognito", null, "{\"deviceId\":\"" + deviceId + "\"}").getString("userId");
		api("POST", "shoot", player("Shooter", "FR"), "{\"direction\":\"L\",\"opponentId\":\"" + me + "\",\"soundClipUrl\":\"\"}");
		DataInterface diData = new DataInterface(app);
		// The first launch does the incognito login and stores the name and id; the second launch
		// then shows the inbox.
		Robolectric.buildActivity(MainTouchActivity.class).setup();
		waitFor(() -> diData.preferencesGetName().equals("Me") && diData.preferencesGetUserId().equals(me));

		activity = Robolectric.buildActivity(MainTouchActivity.class).setup().get();
		View inbox = activity.findViewById(R.id.btnInbox);
		waitFor(() -> inbox.getVisibility() == View.VISIBLE);
		// The badge shows one waiting challenge.
		assertEquals("1", ((TextView) activity.findViewById(R.id.btnInboxText)).getText().toString());
		inbox.performClick();
		assertEquals(DefendActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private void startRound() throws Exception {
		signIn();
		// Try-with-resources closes the Scanner and the raw resource stream.
		try (Scanner s = new Scanner(app.getResources().openRawResource(R.raw.warmupsequence), "UTF-8")) {
			sequence = new JSONObject(s.useDelimiter("\\A").next()).getJSONArray("clipSequence");
		}
		activity = Robolectric.buildActivity(MainTouchActivity.class).setup().get();
		start = activity.findViewById(R.id.btnStart);
		start.performClick();
	}

	private int repeats(int entry) throws Exception {
		return sequence.getJSONObject(entry).getInt("repeatCount");
	}

	private int clip(int entry) throws Exception {
		return app.getResources().getIdentifier(sequence.getJSONObject(entry).getString("clipName"), "raw", app.getPackageName());
	}

	private boolean playing(int raw) {
		// True when the video URI ends with "/" and the given raw id.
		return shadowOf((MyVideoView) activity.findViewById(R.id.videoView)).getVideoURIString().endsWith("/" + raw);
	}

	private void complete(int clips) {
		// The completion listener that the video view has registered; calling it acts as if a clip
		// finished playing.
		MediaPlayer.OnCompletionListener done = shadowOf((MyVideoView) activity.findViewById(R.id.videoView)).getOnCompletionListener();
		for (int i = 0; i < clips; i++)
			done.onCompletion(new MediaPlayer());
	}

	/** Ends clips as the completion listener does while a round runs, without its System.gc() (0.3 s a clip here). */
	private void advance(int clips) {
		for (int i = 0; i < clips; i++)
			((MainTouchFragment) activity.fragment).changeVideo();
	}

	private int barColor() {
		// The bar's background must be a ColorDrawable; any other kind would throw a
		// ClassCastException here.
		return ((ColorDrawable) activity.findViewById(R.id.layYesPoints).getBackground()).getColor();
	}

	private List<View> falling() {
		List<View> balls = new ArrayList<>();
		// A ball counts as falling while it is visible in any of the four rows.
		for (int id : new int[] {R.id.layRow1, R.id.layRow2, R.id.layRow3, R.id.layRow4}) {
			ViewGroup row = activity.findViewById(id);
			for (int i = 0; i < row.getChildCount(); i++)
				if (row.getChildAt(i).getVisibility() == View.VISIBLE)
					balls.add(row.getChildAt(i));
		}
		return balls;
	}

	/** Fake ms from the first ball seen falling to the loss (Start shown again). */
	private long fallUntilLoss() throws Exception {
		waitFor(() -> !falling().isEmpty());
		// SystemClock.uptimeMillis follows Robolectric's main looper clock, so this difference
		// counts only simulated time.
		long from = SystemClock.uptimeMillis();
		waitFor(() -> start.getVisibility() == View.VISIBLE);
		return SystemClock.uptimeMillis() - from;
	}
}
