/*
 * Drives MainActivity under Robolectric against the game server that the inherited api helper
 * reaches. It checks button routing, incognito and Facebook login, game-token expiry and push
 * registration. Each test seeds state through DataInterface preferences or server calls, launches
 * a fresh activity, then polls with waitFor, because login and sync finish off the UI thread.
 * recordServerLog copies System.out so a test can wait for a request line, and restoreConsole puts
 * the original stream back after every test. expireGameToken writes straight into the "hotkicks"
 * preferences so the stored game token is already out of date when the next launch reads it.
 */
package com.cybefen.hotkicksapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import com.facebook.Session;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends Harness {

	/**
	 * Written by whatever thread prints to System.out and read by log() on the test thread, so
	 * both sides synchronize on this object.
	 */
	private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
	/**
	 * Stays null unless recordServerLog ran, which is how restoreConsole knows whether System.out
	 * was replaced.
	 */
	private PrintStream console;

	/** The device's clock shows the real time (Robolectric's starts near 1970). */
	@Before
	public void setDeviceClock() {
		// Runs before each test, so the device time matches the expiry stamps the tests build from
		// System.currentTimeMillis, such as "now plus one day".
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	/** Kick opens the kick screen, Inbox the defend screen while a challenge waits, Later logs in incognito again. */
	@Test
	public void kickInboxAndLaterButtons() throws Exception {
		DataInterface diData = signIn();
		// Another player from FR shoots at the signed-in user, so a challenge is waiting in the
		// inbox before the screen starts.
		api("POST", "shoot", player("Shooter", "FR"), shot(diData.preferencesGetUserId()));
		MainActivity activity = launch();
		// The inbox button only appears once the challenge fetch has come back, so the test polls
		// instead of asserting right away.
		waitFor(() -> activity.findViewById(R.id.btnInbox).getVisibility() == View.VISIBLE);
		// assertOpens consumes the next started intent, so the Kick check and the Inbox check each
		// see only their own click.
		assertOpens(activity, R.id.btnKick, KickActivity.class);
		assertOpens(activity, R.id.btnInbox, DefendActivity.class);

		// Captured before Later is pressed; the wait below ends only when a different token has
		// been stored.
		String token = diData.preferencesGetToken();
		activity.findViewById(R.id.btnLater).performClick();
		waitFor(() -> !diData.preferencesGetToken().equals(token));
		// The new token still resolves to the same userId on the server, so Later logs the same
		// player in again rather than creating a new account.
		assertEquals(diData.preferencesGetUserId(), api("GET", "user", diData.preferencesGetToken(), null).getString("userId"));
	}

	/** Inbox routing: a replay alone opens the replay screen; with nothing waiting no screen opens. */
	@Test
	public void inboxOpensReplayOrNothing() throws Exception {
		DataInterface diData = signIn();
		// The user's own shot at Vanessa comes back from the server as a replay, and its
		// challengeId is kept so it can be marked seen later.
		String replay = api("POST", "shoot", diData.preferencesGetToken(), shot(VANESSA)).getString("challengeId");
		MainActivity activity = launch();
		waitFor(() -> activity.findViewById(R.id.btnInbox).getVisibility() == View.VISIBLE);
		assertOpens(activity, R.id.btnInbox, ReplayActivity.class);

		// Marking the replay seen leaves nothing waiting, so the next launch should store an empty
		// next replay.
		api("POST", "challenges/" + replay + "/seen", diData.preferencesGetToken(), null);
		MainActivity again = launch();
		// The click waits for the empty preference; clicking earlier could still route to the
		// replay screen.
		waitFor(() -> diData.preferencesGetNextReplay().equals(""));
		again.findViewById(R.id.btnInbox).performClick();
		// A null next intent means the click started no activity at all.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	/** The login button signs in with Facebook; the game token, profile and friends follow. */
	@Test
	public void facebookLoginOnMainScreen() throws Exception {
		// Called before launch so the request lines from the whole login are captured.
		recordServerLog();
		MainActivity activity = launch();
		DataInterface diData = new DataInterface(app);
		// The name "Me" marks the incognito login as finished, and its token is kept to compare
		// after the Facebook login.
		waitFor(() -> diData.preferencesGetName().equals("Me"));
		String incognitoToken = diData.preferencesGetToken();

		activity.findViewById(R.id.authButton).performClick();
		// Both the profile sync (name) and the friends import request have to be done before the
		// assertions run.
		waitFor(() -> diData.preferencesGetName().equals("Alex Doe") && log().contains("POST /api/friends/import -> 200"));
		assertTrue(Session.getActiveSession().isOpened());
		assertEquals("100001", diData.preferencesGetFacebookId());
		assertEquals(Session.getActiveSession().getAccessToken(), diData.preferencesGetFacebookToken());
		assertFalse(diData.preferencesGetIfSinglePlayer());
		// A Facebook login replaces the incognito game token with a new one.
		assertNotEquals(incognitoToken, diData.preferencesGetToken());
		JSONObject user = api("GET", "user", diData.preferencesGetToken(), null);
		assertEquals("100001", user.getString("fbId"));
		assertEquals("Alex Doe", user.getString("name"));
	}

	/** A Facebook player whose game token has expired is logged out and sees the login button. */
	@Test
	public void expiredFacebookPlayerIsLoggedOut() throws Exception {
		DataInterface diData = signIn();
		diData.preferencesSetFacebookId("100001");
		// 86400000 ms is 24 hours, so the Facebook token is still valid and only the game token
		// has run out.
		diData.preferencesSetFbToken("EAAold", System.currentTimeMillis() + 86400000L);
		expireGameToken();
		String token = diData.preferencesGetToken();

		MainActivity activity = launch();
		// These checks come without waitFor: the logout has already happened by the time setup
		// returns.
		assertTrue(Session.getActiveSession().isClosed());
		assertNull(Session.getActiveSession().getAccessToken());
		assertEquals("", diData.preferencesGetFacebookToken());
		assertEquals("", diData.preferencesGetFacebookId());
		// The player still gets a new game token, even though the Facebook data is cleared.
		assertNotEquals(token, diData.preferencesGetToken());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.authButton).getVisibility());
	}

	/** Expiry rules: a Facebook player with a valid token stays; an incognito player whose token expired logs in again. */
	@Test
	public void validFacebookPlayerStaysAndExpiredIncognitoPlayerLogsInAgain() throws Exception {
		DataInterface diData = signIn();
		// The stored Facebook token is what makes this player count as a Facebook player; the game
		// token from signIn has not expired.
		diData.preferencesSetFbToken("EAAvalid", System.currentTimeMillis() + 86400000L);
		String token = diData.preferencesGetToken();
		MainActivity facebook = launch();
		assertEquals("EAAvalid", diData.preferencesGetFacebookToken());
		// The token is unchanged, so a valid Facebook player keeps the existing game session and
		// sees no login button.
		assertEquals(token, diData.preferencesGetToken());
		assertEquals(View.GONE, facebook.findViewById(R.id.authButton).getVisibility());

		// With the Facebook token erased first, the expired game token now belongs to an incognito
		// player.
		diData.preferencesEraseFbToken();
		expireGameToken();
		MainActivity incognito = launch();
		// The wait needs both a new token and an expiry in the future; a new token alone could
		// still carry an old expiry.
		waitFor(() -> !diData.preferencesGetToken().equals(token) && diData.preferencesGetTokenExpireDate() > System.currentTimeMillis());
		// Logging in again keeps the incognito name "Me" on the server.
		assertEquals("Me", api("GET", "user", diData.preferencesGetToken(), null).getString("name"));
		assertEquals(View.GONE, incognito.findViewById(R.id.authButton).getVisibility());
	}

	/** The login registers for push off the UI thread. */
	@Test
	public void loginRegistersForPush() throws Exception {
		MainActivity activity = launch();
		// regid is set from a background thread, so it is polled until it is no longer null.
		waitFor(() -> activity.regid != null);
		assertTrue(activity.regid.startsWith("APA91"));
	}

	private static MainActivity launch() {
		// setup() takes the activity through create, start, postCreate, resume and visible, so the
		// views exist when the method returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static String shot(String opponentId) {
		// The opponent id is pasted into the JSON without escaping, so it must not contain quotes;
		// direction is always L and the sound clip URL is empty.
		return "{\"direction\":\"L\",\"opponentId\":\"" + opponentId + "\",\"soundClipUrl\":\"\"}";
	}

	private static void assertOpens(MainActivity activity, int button, Class<?> screen) {
		activity.findViewById(button).performClick();
		// getNextStartedActivity removes and returns the next recorded intent; if the click
		// started nothing it returns null and this line throws.
		assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** The time has passed: the stored game token's expiry lies behind us. */
	private void expireGameToken() {
		// commit() writes synchronously, so the next launch reads the new value; an expiry of 1 ms
		// after the epoch lies far behind the current device time.
		app.getSharedPreferences("hotkicks", Context.MODE_PRIVATE).edit().putLong("tokenExpires", 1).commit();
	}

	/** The server stand-in prints one line a request; this keeps a copy of them. */
	private void recordServerLog() {
		console = System.out;
		// Every byte goes to the original console and also into serverLog; the true argument turns
		// on autoflush.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				synchronized (serverLog) {
					serverLog.write(b);
				}
			}
		}, true));
	}

	private String log() {
		synchronized (serverLog) {
			return serverLog.toString();
		}
	}

	@After
	public void restoreConsole() {
		// Only tests that called recordServerLog replaced System.out, so the others leave it
		// untouched.
		if (console != null)
			System.setOut(console);
	}
}
