/*
 * Shares setup and server access among the test classes. startServer brings the server up once per
 * JVM, and newDevice gives each test a fresh Android id, clip timing and recording file. The
 * static helpers either call the server directly as other players (api, player, total) or run the
 * app's main looper and threads (waitFor, drag). signIn must come after newDevice, because it
 * signs in with the id that step stores.
 */
package com.cybefen.hotkicksapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.DragEvent;
import android.view.View;

import com.facebook.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the tests share: the game server stand-in on this machine's port 8080 (the app's setting),
 * a new device for each test, and the device's part that Robolectric's shadows leave out (media
 * info for the players, the microphone's recording file).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

	/**
	 * Passed as the opponent id in the tests' kicks at Vanessa.
	 */
	static final String VANESSA = "5e918f74-0a6c-42f0-b514-51fe70f53003";

	Context app;
	String deviceId;

	@BeforeClass
	public static void startServer() throws Exception {
		// The property outlives the test class, so later classes in the same JVM skip the start.
		// GameServer is looked up by name, and its static start(int) is invoked.
		if (System.getProperty("hotkicks.server") == null) {
			Class.forName("GameServer").getMethod("start", int.class).invoke(null, 8080);
			System.setProperty("hotkicks.server", "started");
		}
	}

	@Before
	public void newDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A new random Android id makes each test's incognito sign-in a new player on the server.
		deviceId = UUID.randomUUID().toString();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
		Session.setActiveSession(null);
		// Every clip reports a 100 ms length, so shadow players prepare and finish as the looper
		// advances.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// The app uploads this file as its recorded clip, and tests compare downloaded clips with
		// these bytes.
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "recording.3gp"))) {
			out.write("#!AMR\n".getBytes());
		}
	}

	/** Lets the app's threads and the main looper run until done holds (15 s at most). */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// Each round sleeps 50 ms of real time for background threads and moves the main looper on
		// by 50 ms. The deadline is checked only after a false result, so done is called at least
		// once.
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** A drag event at the cell's centre, delivered to its window as the system delivers it. */
	static void drag(int action, View cell) {
		int[] at = new int[2];
		cell.getLocationOnScreen(at);
		// The point is the cell's centre on screen; for example, an 80 by 40 cell at (100, 200)
		// gives (140, 220). The result flag is true only for ACTION_DRAG_ENDED.
		cell.getViewRootImpl().dispatchDragEvent(DragEvent.obtain(action, at[0] + cell.getWidth() / 2f, at[1] + cell.getHeight() / 2f,
				0, 0, 0, null, null, null, null, null, action == DragEvent.ACTION_DRAG_ENDED));
		// Idling runs whatever the drag handlers posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The player's training points as the server keeps them. */
	static long total(DataInterface diData) throws Exception {
		return api("GET", "user", diData.preferencesGetToken(), null).getLong("trainingPoints");
	}

	/** A call to the game server as another player's device would make it. */
	static JSONObject api(String method, String path, String token, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/api/" + path).openConnection();
		c.setRequestMethod(method);
		if (token != null)
			c.setRequestProperty("Authorization", "Bearer " + token);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		// The whole response is read as one JSON object. An error status makes getInputStream
		// throw, which fails the test.
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}

	/** Another player, signed in on its own device: its token. */
	static String player(String name, String countryCode) throws Exception {
		// A random device id gives a player separate from this device's player.
		String token = api("POST", "token/incognito", null, "{\"deviceId\":\"" + UUID.randomUUID() + "\"}").getString("token");
		api("PUT", "user", token, "{\"name\":\"" + name + "\",\"countryCode\":\"" + countryCode + "\"}");
		return token;
	}

	/** This device's player, signed in incognito as the app does it. */
	DataInterface signIn() {
		DataInterface diData = new DataInterface(app);
		// Uses the id stored by newDevice, so this is the same player the app's screens sign in
		// as.
		diData.serverGetTokenIncognito(deviceId);
		diData.serverUpdateUser("", "Me", "Germany", "DE", "", 0);
		return diData;
	}
}
