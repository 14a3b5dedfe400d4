/*
 * Checks the defend, replay and end-screen flows against the game server from Harness. Each test
 * signs this device's player in and creates challenges through shoot, which is a POST to shoot as
 * whichever token is given. It then builds the screen with Robolectric and polls with waitFor
 * until the app's background work shows. movie reaches the fragment's private movieMediaPlayer by
 * reflection and video reaches the VideoView's shadow, so the order of clips can be followed.
 * count asks the server how many challenges or replays a token has waiting, and endScreen leaves
 * the kick it made in shown.
 */
package com.cybefen.hotkicksapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class DefendReplayTest extends Harness {

	/**
	 * The challenge id that endScreen last created and stored as the next replay.
	 */
	String shown;

	/** The waiting challenge loads, a tap defends, both clips play, the reaction completes it. */
	@Test
	public void defendPlaysShooterClipAndResultThenRecordsReaction() throws Exception {
		DataInterface me = signIn();
		String shooter = player("Shooter", "GB");
		// A challenge at this player that carries an uploaded clip whose content is shot, so the
		// download can be recognised in movie1.3gp.
		String id = shoot(shooter, "L", me.preferencesGetUserId(), clip(shooter, "shot"));
		// A kick of this player's own at VANESSA, which leaves the inbox a count to show once the
		// defended challenge is gone.
		shoot(me.preferencesGetToken(), "R", VANESSA, "");
		me.serverGetChallenges();
		me.preferencesSetPlayStyle(2);
		DefendActivity a = Robolectric.buildActivity(DefendActivity.class).setup().get();
		TextView name = a.findViewById(R.id.textShooter);
		ImageView avatar = a.findViewById(R.id.shooterImage);
		// Country codes show as three-letter team names: the GB shooter as ENG, and this player,
		// signed in with DE, as GER. The avatar counts only once it has loaded as a bitmap.
		waitFor(() -> name.getText().toString().equals("ENG") && avatar.getDrawable() instanceof BitmapDrawable);
		assertEquals("GER", ((TextView) a.findViewById(R.id.textDefender)).getText().toString());

		a.findViewById(R.id.layR).performClick();
		ShadowMediaPlayer clip = movie(a);
		// Tapping layR dives right against a left shot; the shooter's clip is downloaded to
		// movie1.3gp and started first.
		waitFor(() -> clip.getState() == State.STARTED);
		assertEquals("shot", file("movie1.3gp"));
		ShadowVideoView video = video(a);
		// A left shot with a right dive gives p_vanesapenaltygoall, following the rule traced in
		// resultClipFollowsGoalAndSides.
		waitFor(() -> video.getVideoURIString().endsWith("/" + R.raw.p_vanesapenaltygoall));
		waitFor(() -> count("replays", shooter) == 1);
		// The defence reaches the server as a replay for the shooter, with this device's recording
		// file (the bytes Harness writes) as its sound clip.
		assertEquals("#!AMR\n", get(api("GET", "challenges/" + id, shooter, null).getString("defendSoundClipUrl")));

		// The shadow does not finish a video by itself, so the completion listener is called by
		// hand to bring up the end buttons.
		video.getOnCompletionListener().onCompletion(new MediaPlayer());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layButtons).getVisibility());
		waitFor(() -> ((TextView) a.findViewById(R.id.btnInboxText)).getText().toString().equals("1"));
		a.findViewById(R.id.btnReplay).performClick();
		// Replay on the end screen stores the challenge just defended and opens ReplayActivity for
		// it.
		assertEquals(id, me.preferencesGetNextReplay());
		assertStarted(a, ReplayActivity.class);
	}

	/** The shooter's, the defender's and the result clip play; the replay is marked seen. */
	@Test
	public void replayPlaysBothClipsAndResultAndMarksSeen() throws Exception {
		DataInterface me = signIn();
		String token = me.preferencesGetToken(), keeper = player("Keeper", "FR");
		// This player shoots right at keeper with a shot clip. Keeper then saves to the right with
		// a save clip and completes, so a replay waits here.
		String id = shoot(token, "R", api("GET", "user", keeper, null).getString("userId"), clip(token, "shot"));
		api("POST", "challenges/" + id + "/defend", keeper, "{\"direction\":\"R\",\"soundClipUrl\":\"" + clip(keeper, "save") + "\"}");
		api("POST", "challenges/" + id + "/complete", keeper, null);
		me.serverGetReplays();
		ReplayActivity a = Robolectric.buildActivity(ReplayActivity.class).setup().get();

		// One movie player plays the shot from movie1.3gp, is then prepared with the save from
		// movie2.3gp while the result video is set, and plays again. Harness gives every clip 100
		// ms, so each clip ends as the looper idles.
		ShadowMediaPlayer clip = movie(a);
		waitFor(() -> clip.getState() == State.STARTED);
		assertEquals("shot", file("movie1.3gp"));
		waitFor(() -> clip.getState() == State.PREPARED);
		assertEquals("save", file("movie2.3gp"));
		ShadowVideoView video = video(a);
		assertTrue(video.getVideoURIString().endsWith("/" + R.raw.madecenterleft));
		waitFor(() -> clip.getState() == State.STARTED);
		// IDLE after the last clip, together with the replay no longer being counted for this
		// player, means the replay was marked seen.
		waitFor(() -> clip.getState() == State.IDLE && count("replays", token) == 0);

		video.getOnCompletionListener().onCompletion(new MediaPlayer());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layButtons).getVisibility());
	}

	/** Kick leads to the waiting challenge, else the next replay, else a new kick. */
	@Test
	public void endKickGoesToChallengeElseReplayElseNewKick() throws Exception {
		DataInterface me = signIn();
		String token = me.preferencesGetToken();
		// With nothing waiting, Kick starts a new kick. endScreen's own kick is not left waiting,
		// because endScreen waits until it is marked seen.
		kickFrom(endScreen(me), KickActivity.class);
		// An unseen kick at VANESSA comes next, so Kick opens ReplayActivity for it.
		String replay = shoot(token, "R", VANESSA, "");
		kickFrom(endScreen(me), ReplayActivity.class);
		assertEquals(replay, me.preferencesGetNextReplay());
		// A challenge from another player takes precedence over the replay that is still waiting.
		String challenge = shoot(player("Shooter", "FR"), "L", me.preferencesGetUserId(), "");
		kickFrom(endScreen(me), DefendActivity.class);
		assertEquals(challenge, me.preferencesGetNextDefend());
	}

	/** Replay opens this challenge again, Back just closes. */
	@Test
	public void endReplayStoresThisChallengeAndBackCloses() throws Exception {
		DataInterface me = signIn();
		// This earlier kick leaves the inbox non-empty, so endScreen also waits for its badge.
		shoot(me.preferencesGetToken(), "L", VANESSA, "");
		ReplayActivity a = endScreen(me);
		a.findViewById(R.id.btnReplay).performClick();
		assertEquals(shown, me.preferencesGetNextReplay());
		assertStarted(a, ReplayActivity.class);

		a = endScreen(me);
		// Back finishes the screen without starting any other screen.
		a.findViewById(R.id.btnBack).performClick();
		assertTrue(a.isFinishing());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	/** The result clip follows goal and sides when no shooter's clip is to be played. */
	@Test
	public void resultClipFollowsGoalAndSides() throws Exception {
		DataInterface me = signIn();
		String shooter = player("Shooter", "FR");
		// Each row holds the shot side, the dive button and the result clip. The clip is a goal
		// when the sides differ and a save when they match, and it is named after the shot's side;
		// for example, an L shot with layR gives p_vanesapenaltygoall.
		String[][] cases = { { "R", "layL", "p_vanesapenaltygoalr" }, { "L", "layR", "p_vanesapenaltygoall" },
				{ "L", "layL", "p_vanesapenaltysavel" }, { "R", "layR", "p_vanesapenaltysaver" } };
		for (String[] c : cases) {
			// Each round makes a fresh challenge with no clip, so defendTo has one waiting and no
			// shooter's clip to play.
			shoot(shooter, c[0], me.preferencesGetUserId(), "");
			assertEquals(c[2], defendTo(me, c[1]));
		}
	}

	/** A shooter's clip that fails to download is skipped: the result clip plays at once. */
	@Test
	public void failedDownloadSkipsToResultClip() throws Exception {
		DataInterface me = signIn();
		String shooter = player("Shooter", "FR");
		String url = api("GET", "upload-url", shooter, null).getString("url");
		// The upload URL is fetched but nothing is put there, so the clip URL points at no file
		// and its download fails.
		shoot(shooter, "R", me.preferencesGetUserId(), url.substring(0, url.indexOf('?')));
		assertEquals("p_vanesapenaltysaver", defendTo(me, "layR"));
		// No movie path is kept for the failed clip.
		assertEquals("", me.preferencesGetMoviePath(1));
	}

	/** With no opponent id stored (a country challenge from a player of no country) the screen shows the error and closes. */
	@Test
	public void defendWithoutOpponentIdShowsErrorAndCloses() throws Exception {
		DataInterface me = signIn();
		String shooter = player("Nobody", "");
		// The challenge is addressed to the country DE instead of a player, and comes from a
		// shooter with an empty country code.
		String id = shoot(shooter, "L", "DE", "");
		me.serverGetChallenges();
		DefendActivity a = Robolectric.buildActivity(DefendActivity.class).setup().get();
		waitFor(() -> ((ImageView) a.findViewById(R.id.shooterImage)).getDrawable() != null);
		a.findViewById(R.id.layL).performClick();
		assertEquals(app.getString(R.string.error_while_comunicating), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		// Even so, the defence reaches the server: the shooter gets a replay and the challenge
		// records the left dive.
		waitFor(() -> count("replays", shooter) == 1);
		assertEquals("L", api("GET", "challenges/" + id, shooter, null).getString("defendDirection"));
	}

	/** A server call that fails once a side is chosen (the game token is gone) shows the error and closes. */
	@Test
	public void failedDefendCallShowsErrorAndCloses() throws Exception {
		DataInterface me = signIn();
		shoot(player("Shooter", "FR"), "L", me.preferencesGetUserId(), "");
		me.serverGetChallenges();
		DefendActivity a = Robolectric.buildActivity(DefendActivity.class).setup().get();
		waitFor(() -> ((ImageView) a.findViewById(R.id.shooterImage)).getDrawable() != null);
		// The token is erased only after the screen has loaded, so it is the call made on the tap
		// that fails.
		me.preferencesEraseToken();
		a.findViewById(R.id.layL).performClick();
		waitFor(a::isFinishing);
		assertEquals(app.getString(R.string.error_while_comunicating), ShadowToast.getTextOfLatestToast());
	}

	/** On Vanessa's end screen, Replay opens this kick again. */
	@Test
	public void vanessaEndReplayOpensThisKick() throws Exception {
		DataInterface me = signIn();
		shoot(me.preferencesGetToken(), "R", VANESSA, "");
		me.preferencesSetOpponentId(VANESSA);
		// Marking the kick help as seen keeps this kick screen from opening it.
		me.preferencesSetNotFirstKick(true);
		VanessaActivity a = Robolectric.buildActivity(VanessaActivity.class).setup().get();
		a.findViewById(R.id.layL).performClick();
		ShadowVideoView video = video(a);
		// Either result clip for a left dive is accepted, because the test does not fix Vanessa's
		// side.
		waitFor(() -> video.getVideoURIString().matches(".*/(" + R.raw.p_vanesapenaltygoall + "|" + R.raw.p_vanesapenaltysavel + ")"));
		// The kick just made is stored as the next replay, and Replay must open this same id.
		String kick = me.preferencesGetNextReplay();
		waitFor(() -> count("replays", me.preferencesGetToken()) == 1);
		video.getOnCompletionListener().onCompletion(new MediaPlayer());
		waitFor(() -> ((TextView) a.findViewById(R.id.btnInboxText)).getText().toString().equals("1"));
		a.findViewById(R.id.btnReplay).performClick();
		assertEquals(kick, me.preferencesGetNextReplay());
		assertStarted(a, ReplayActivity.class);
	}

	/**
	 * Defends the challenge waiting for this player by tapping the view whose id name is side,
	 * then returns the name of the raw clip that replaces the pre-kick clip. The movie player must
	 * still be idle, so no shooter's clip was played. The video URI ends in the resource number,
	 * which is parsed and turned back into its entry name.
	 */
	private String defendTo(DataInterface me, String side) throws Exception {
		me.serverGetChallenges();
		DefendActivity a = Robolectric.buildActivity(DefendActivity.class).setup().get();
		waitFor(() -> ((ImageView) a.findViewById(R.id.shooterImage)).getDrawable() != null);
		a.findViewById(app.getResources().getIdentifier(side, "id", app.getPackageName())).performClick();
		ShadowVideoView video = video(a);
		waitFor(() -> !video.getVideoURIString().endsWith("/" + R.raw.pl_vanesaprekick_goalkeeper));
		assertEquals(State.IDLE, movie(a).getState());
		String uri = video.getVideoURIString();
		return app.getResources().getResourceEntryName(Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1)));
	}

	/** This player's kick at Vanessa, replayed to its end buttons once the inbox counts are in. */
	private ReplayActivity endScreen(DataInterface me) throws Exception {
		String token = me.preferencesGetToken();
		// Both are counted before the new kick: the replay count to wait back down to, and the
		// inbox badge expected on the end screen.
		int replays = count("replays", token), badge = replays + count("challenges", token);
		shown = shoot(token, "L", VANESSA, "");
		me.preferencesSetNextReplay(shown);
		ReplayActivity a = Robolectric.buildActivity(ReplayActivity.class).setup().get();
		// The count dropping back to its earlier value means the replay screen has marked the new
		// kick seen.
		waitFor(() -> count("replays", token) == replays);
		video(a).getOnCompletionListener().onCompletion(new MediaPlayer());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layButtons).getVisibility());
		// With nothing waiting there is no count to wait for.
		if (badge > 0)
			waitFor(() -> ((TextView) a.findViewById(R.id.btnInboxText)).getText().toString().equals("" + badge));
		return a;
	}

	private static void kickFrom(Activity a, Class<?> next) {
		a.findViewById(R.id.btnKick).performClick();
		assertStarted(a, next);
	}

	private static void assertStarted(Activity a, Class<?> next) {
		assertTrue(a.isFinishing());
		assertEquals(next.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	private static ShadowVideoView video(Activity a) {
		return shadowOf((VideoView) a.findViewById(R.id.videoView));
	}

	private static ShadowMediaPlayer movie(FragmentActivity a) throws Exception {
		// These screens put their fragment in android.R.id.content, and movieMediaPlayer is
		// private to it.
		Object fragment = a.getSupportFragmentManager().findFragmentById(android.R.id.content);
		Field f = fragment.getClass().getDeclaredField("movieMediaPlayer");
		f.setAccessible(true);
		return shadowOf((MediaPlayer) f.get(fragment));
	}

	private String file(String name) throws Exception {
		return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()));
	}

	private static int count(String what, String token) throws Exception {
		return api("GET", what, token, null).getInt("count");
	}

	private static String get(String url) throws Exception {
		// The \A delimiter makes the whole stream one token; an empty body makes next throw.
		return new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/** A clip uploaded as the app does it: its URL without the query. */
	private static String clip(String token, String content) throws Exception {
		String url = api("GET", "upload-url", token, null).getString("url");
		// The upload is a PUT of the raw bytes to the signed URL, which must answer 201. The query
		// part is cut from the returned URL, so the URL must contain one.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.getOutputStream().write(content.getBytes());
		assertEquals(201, c.getResponseCode());
		return url.substring(0, url.indexOf('?'));
	}

	private static String shoot(String token, String dir, String opponent, String clipUrl) throws Exception {
		// Returns the new challenge's id. The opponent is a player's user id, a country code or
		// VANESSA.
		return api("POST", "shoot", token, "{\"direction\":\"" + dir + "\",\"opponentId\":\"" + opponent
				+ "\",\"soundClipUrl\":\"" + clipUrl + "\"}").getString("challengeId");
	}
}
