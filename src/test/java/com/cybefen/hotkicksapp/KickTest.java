/*
 * Tests the kick screen against the game server. Each test prepares this player's preferences with
 * opponent, which sets the play style, the opponent id and name, and marks the kick help as seen.
 * It then launches KickActivity and drives taps and Back. started pops the next started intent, so
 * each check sees only the screen opened since the previous check.
 */
package com.cybefen.hotkicksapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class KickTest extends Harness {

	private DataInterface opponent(int style, String id, String name) {
		DataInterface me = signIn();
		me.preferencesSetPlayStyle(style);
		me.preferencesSetOpponentId(id);
		me.preferencesSetOpponentName(name);
		// Without this, the first kick screen opens KickHelpActivity, as
		// onlyTheFirstKickScreenOpensTheHelp shows.
		me.preferencesSetNotFirstKick(true);
		return me;
	}

	private static KickActivity launch() {
		return Robolectric.buildActivity(KickActivity.class).setup().get();
	}

	private static String started(Activity a) {
		// Taking the next started intent removes it, so a second call sees only later starts.
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	private static void back(Activity a) {
		// Both halves of the press are sent, as a real Back key press arrives.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** From the United Kingdom, a kick at the Dominican Republic shows both flags, plays the shot with the meter, sends the recorded shot once (a second tap is no kick), closes after clip and upload. */
	@Test
	public void kickAtCountrySendsRecordedShotAndClosesAfterClipAndUpload() throws Exception {
		DataInterface me = opponent(2, "DO", "Dominican Republic");
		me.serverUpdateUser("", "Me", "United Kingdom", "GB", "", 0);
		// All tests in the JVM share the server, so any challenges already waiting for DO are
		// defended first; the count of 1 checked later is then this kick alone.
		String dom = player("X", "DO");
		for (JSONObject w; (w = api("GET", "challenges", dom, null)).getInt("count") > 0;)
			api("POST", "challenges/" + w.getString("first") + "/defend", dom, "{\"direction\":\"L\"}");
		KickActivity a = launch();
		// GB shows as ENG and DO as DOM.
		assertEquals("ENG", ((TextView) a.findViewById(R.id.textShooter)).getText().toString());
		assertEquals("DOM", ((TextView) a.findViewById(R.id.textDefender)).getText().toString());
		assertNotNull(((ImageView) a.findViewById(R.id.shooterImage)).getDrawable());
		assertNotNull(((ImageView) a.findViewById(R.id.defenderImage)).getDrawable());

		a.findViewById(R.id.layR).performClick();
		// The second tap must not make another kick, which the count of 1 below checks.
		a.findViewById(R.id.layR).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.imgPassion).getVisibility());
		VideoView view = a.findViewById(R.id.videoView);
		ShadowVideoView video = shadowOf(view);
		waitFor(() -> video.getVideoURIString().endsWith("/" + R.raw.shot) && view.isPlaying());
		// The clip's end alone does not close the screen; it closes once the upload has finished
		// as well.
		video.getOnCompletionListener().onCompletion(new MediaPlayer());
		assertFalse(a.isFinishing());
		waitFor(a::isFinishing);
		// Leaves time for any second shot to reach the server before the count is read.
		Thread.sleep(1000);
		assertEquals(1, api("GET", "challenges", dom, null).getInt("count"));
		JSONObject c = api("GET", "challenges/" + api("GET", "challenges", dom, null).getString("first"), dom, null);
		assertEquals(me.preferencesGetUserId(), c.getString("shootUserId"));
		assertEquals("R", c.getString("shootDirection"));
		// The uploaded clip holds the recording file's bytes written by Harness.
		assertEquals("#!AMR\n", new Scanner(new URL(c.getString("shootSoundClipUrl")).openStream(), "UTF-8").useDelimiter("\\A").next());
	}

	/** The kick help plays its clip and closes when it ends. */
	@Test
	public void kickHelpPlaysHelpClipAndClosesAtItsEnd() {
		KickHelpActivity a = Robolectric.buildActivity(KickHelpActivity.class).setup().get();
		VideoView view = a.findViewById(R.id.videoView);
		assertTrue(shadowOf(view).getVideoURIString().endsWith("/" + R.raw.help_kick) && view.isPlaying());
		assertFalse(a.isFinishing());
		shadowOf(view).getOnCompletionListener().onCompletion(new MediaPlayer());
		assertTrue(a.isFinishing());
	}

	/** The first kick screen ever opens the kick help; the next does not. */
	@Test
	public void onlyTheFirstKickScreenOpensTheHelp() {
		// Clearing the flag makes this the first kick screen. The second launch starts nothing, so
		// opening the help has set the flag again.
		opponent(2, "FR", "France").preferencesSetNotFirstKick(false);
		assertEquals(KickHelpActivity.class.getName(), started(launch()));
		assertNull(started(launch()));
	}

	/** A friend without the app brings the invite dialog; Yes sends an e-mail and closes. */
	@Test
	public void opponentWithoutTheAppIsInvitedByMail() throws Exception {
		// Play style 1 with this numeric id is the friend without the app named in the test.
		opponent(1, "100002", "Maria Silva");
		KickActivity a = launch();
		a.findViewById(R.id.layL).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the dialog's button posted before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("challenges you"));
		assertTrue(a.isFinishing());
	}

	/** A shot the server refuses (the game token is gone) shows the error toast and closes. */
	@Test
	public void refusedShotShowsErrorAndCloses() throws Exception {
		// With no token, the server refuses the shot call.
		opponent(2, "FR", "France").preferencesEraseToken();
		KickActivity a = launch();
		a.findViewById(R.id.layR).performClick();
		waitFor(a::isFinishing);
		assertEquals("An error has occurred. Try again later.", ShadowToast.getTextOfLatestToast());
	}

	/** My avatar opens my country, the opponent's the picker; the first Back only asks to wait. */
	@Test
	public void avatarsOpenCountryAndPickerAndFirstBackAsksToWait() {
		opponent(2, "FR", "France");
		KickActivity a = launch();
		a.findViewById(R.id.shooterImage).performClick();
		assertEquals(CountryActivity.class.getName(), started(a));
		a.findViewById(R.id.defenderImage).performClick();
		assertEquals(FriendsActivity.class.getName(), started(a));
		// The first Back shows please_wait and keeps the screen; the second Back finishes it.
		back(a);
		assertEquals(a.getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}
}
