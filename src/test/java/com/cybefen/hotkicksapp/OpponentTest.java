/*
 * Exercises the opponent choice in FriendsActivity (Vanessa, Facebook friends or a country) and
 * the own-country pick in CountryActivity. A choice is checked through the preferences: play style
 * 0 with Vanessa, 1 with a friend's Facebook id, 2 with a country code, each with its display
 * name. The list helpers build each row again through the adapter's getView, so names and flags
 * always show the adapter's current, possibly filtered, contents. Tests that change the
 * environment through system properties, such as the proxy exceptions or the Facebook accounts
 * file, clear them in finally so later tests see the default setup.
 */
package com.cybefen.hotkicksapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class OpponentTest extends Harness {

	/** Vanessa's button chooses her and returns OK; Back after another choice resets to her. */
	@Test
	public void vanessaButtonAndBackChooseVanessa() throws Exception {
		DataInterface diData = new DataInterface(app);
		// The opponent is set to a country beforehand, so Back must actively reset the choice to
		// Vanessa.
		diData.preferencesSetOpponentId("FR");
		FriendsActivity activity = launch();
		// The test switches to the country tab and then presses Back as a down and up pair.
		activity.findViewById(R.id.btnCountry).performClick();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertChosen(0, VANESSA, "Vanessa");

		// Play style 2 with opponent FR is a country choice; Vanessa's button has to override both
		// values.
		diData.preferencesSetPlayStyle(2);
		diData.preferencesSetOpponentId("FR");
		FriendsActivity again = launch();
		again.findViewById(R.id.btnVanessa).performClick();
		assertReturnedOk(again);
		assertChosen(0, VANESSA, "Vanessa");
	}

	/** Friends, once signed in with Facebook, lists the friends with wildcard opponents first, searchable; a pick returns OK. */
	@Test
	public void friendsListWildcardFirstSearchAndPick() throws Exception {
		// Marks friend 100004 as a wildcard opponent, whom the list must put first once it loads.
		new DataInterface(app).preferencesSetOpponentsWildCard("100004");
		FriendsActivity activity = launch();
		activity.findViewById(R.id.btnFriends).performClick();
		// Logging in from the friends tab starts the friends fetch, and the list fills in later,
		// hence the wait for three names.
		activity.findViewById(R.id.authButton).performClick();
		ListView list = activity.findViewById(R.id.listFriends);
		waitFor(() -> names(list).size() == 3);
		assertEquals(Arrays.asList("Zoe Miller", "Kenji Tanaka", "Maria Silva"), names(list));

		// Lowercase "mar" leaves only "Maria Silva" out of the three, so matching ignores case.
		search(activity, "mar");
		waitFor(() -> names(list).equals(Arrays.asList("Maria Silva")));
		// The row is built again through the adapter, and its position and id are both 0.
		list.performItemClick(row(list, 0), 0, 0);
		assertReturnedOk(activity);
		// Play style 1, with the friend's Facebook id 100002 as the opponent id.
		assertChosen(1, "100002", "Maria Silva");
	}

	/** The login's progress bar shows only while a new token is synced: not after a cancelled login, nor for an unchanged token. */
	@Test
	public void progressBarStaysHiddenAfterCancelledLoginAndUnchangedToken() throws Exception {
		FriendsActivity activity = launch();
		activity.findViewById(R.id.btnFriends).performClick();
		// The friends fragment is hosted at android.R.id.content, and the login result is
		// delivered to it directly.
		Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		View bar = activity.findViewById(R.id.layProgressBar);
		// A new, unopened session means the cancelled result has nothing to open.
		Session.setActiveSession(new Session(app));
		// Acts as if the Facebook login screen came back cancelled; no sync starts, so the bar
		// must stay hidden.
		fragment.onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_CANCELED, null);
		assertEquals(View.GONE, bar.getVisibility());

		activity.findViewById(R.id.authButton).performClick();
		DataInterface diData = new DataInterface(app);
		// After a real login, the name is stored and the sync is done, with the bar hidden again.
		waitFor(() -> diData.preferencesGetName().equals("Alex Doe") && bar.getVisibility() == View.GONE);
		// Sends OK again while the token is unchanged, which must not show the bar a second time.
		fragment.onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, null);
		Thread.sleep(500);
		// Runs whatever the background work posted to the main looper during the sleep before the
		// bar is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, bar.getVisibility());
	}

	/** A Facebook login while the game server can't be reached keeps no Facebook token, so the next start signs in again. */
	@Test
	public void facebookLoginWithoutTheGameServerIsDoneAgainAtTheNextStart() throws Exception {
		DataInterface diData = signIn();
		FriendsActivity activity = launch();
		activity.findViewById(R.id.btnFriends).performClick();
		// Calls to this machine go through the closed proxy port too: the network is down.
		System.setProperty("http.nonProxyHosts", "");
		try {
			activity.findViewById(R.id.authButton).performClick();
			// The Facebook id gets stored even though the game server call fails, and the wait
			// also needs the progress bar hidden again.
			waitFor(() -> diData.preferencesGetFacebookId().equals("100001")
					&& activity.findViewById(R.id.layProgressBar).getVisibility() == View.GONE);
		} finally {
			// Cleared in finally, so later tests reach the game server even when the wait times
			// out.
			System.clearProperty("http.nonProxyHosts");
		}
		// No Facebook token was kept, so the next start sees no finished Facebook login and syncs
		// again.
		assertEquals("", diData.preferencesGetFacebookToken());

		// A fresh MainActivity runs the start-up login, which now reaches the server.
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> diData.preferencesGetName().equals("Alex Doe"));
		// The stored token now equals the session's token, and the server has the Facebook id.
		assertEquals(Session.getActiveSession().getAccessToken(), diData.preferencesGetFacebookToken());
		assertEquals("100001", api("GET", "user", diData.preferencesGetToken(), null).getString("fbId"));
	}

	/** A Facebook profile with a fractional timezone (5.5) still signs in; its whole hours are kept. */
	@Test
	public void facebookLoginWithFractionalTimezoneSyncsTheProfile() throws Exception {
		File accounts = File.createTempFile("accounts", ".json");
		// A single Facebook account whose timezone is 5.5, written to a temporary file that the
		// facebook.accounts property points to.
		Files.write(accounts.toPath(), "[{\"id\":\"100009\",\"name\":\"Asha Rao\",\"timezone\":5.5}]".getBytes());
		System.setProperty("facebook.accounts", accounts.getPath());
		try {
			FriendsActivity activity = launch();
			activity.findViewById(R.id.btnFriends).performClick();
			activity.findViewById(R.id.authButton).performClick();
			DataInterface diData = new DataInterface(app);
			waitFor(() -> diData.preferencesGetName().equals("Asha Rao"));
			// 5.5 is stored on the server as 5, so only the whole hours are kept.
			assertEquals(5, api("GET", "user", diData.preferencesGetToken(), null).getInt("timezone"));
		} finally {
			System.clearProperty("facebook.accounts");
		}
	}

	/** Countries lists every country with its flag, searchable; a pick is stored and returns OK. */
	@Test
	public void countriesListWithFlagsSearchAndPick() throws Exception {
		FriendsActivity activity = launch();
		activity.findViewById(R.id.btnCountry).performClick();
		ListView list = activity.findViewById(R.id.listFriends);
		// With no search text, the list shows every entry of the countries array.
		assertEquals(app.getResources().getStringArray(R.array.countries).length, list.getAdapter().getCount());
		assertEquals("Afghanistan", names(list).get(0));
		// The first row's flag must come from the af drawable.
		assertEquals(R.drawable.af, flag(row(list, 0)));

		search(activity, "germ");
		// "germ" matches two countries, East Germany first, so index 1 is Germany.
		assertEquals(Arrays.asList("East Germany", "Germany"), names(list));
		assertEquals(R.drawable.de, flag(row(list, 1)));
		list.performItemClick(row(list, 1), 1, 1);
		assertReturnedOk(activity);
		// Play style 2, with country code DE as the opponent id.
		assertChosen(2, "DE", "Germany");
	}

	/** A picked country becomes the player's country on the server and in the preferences, and the screen closes. */
	@Test
	public void myCountryPickUpdatesServerAndPreferences() throws Exception {
		DataInterface diData = signIn();
		CountryActivity activity = Robolectric.buildActivity(CountryActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.listFriends);
		// The index is looked up by name so it doesn't depend on array order; a missing name would
		// give -1.
		int france = names(list).indexOf("France");
		list.performItemClick(row(list, france), france, france);
		// The screen finishes only after the server update, so the test polls for it.
		waitFor(activity::isFinishing);
		assertEquals("FR", diData.preferencesGetCountryCode());
		JSONObject user = api("GET", "user", diData.preferencesGetToken(), null);
		assertEquals("FR", user.getString("countryCode"));
		// The server keeps both the country code and the country name.
		assertEquals("France", user.getString("countryName"));
	}

	private static FriendsActivity launch() {
		return Robolectric.buildActivity(FriendsActivity.class).setup().get();
	}

	private static void search(Activity activity, String text) {
		((EditText) activity.findViewById(R.id.textSearch)).setText(text);
		activity.findViewById(R.id.btnSearch).performClick();
	}

	private static View row(ListView list, int position) {
		// Passing a null convertView makes the adapter build a new row every call; the row is
		// never attached to the list.
		return list.getAdapter().getView(position, null, list);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		// A null adapter gives an empty list, so waitFor can poll before the list is filled.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			names.add(((TextView) row(list, i).findViewById(R.id.txt_friend_nickname_item)).getText().toString());
		return names;
	}

	private static int flag(View row) {
		// getCreatedFromResId returns the resource id the drawable was loaded from, so it can be
		// compared with R.drawable values.
		return shadowOf(((ImageView) row.findViewById(R.id.img_profile)).getDrawable()).getCreatedFromResId();
	}

	private static void assertReturnedOk(Activity activity) {
		assertTrue(activity.isFinishing());
		// The result code is whatever the activity passed to setResult before finishing.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	private void assertChosen(int playStyle, String opponentId, String opponentName) {
		// A new DataInterface reads the preferences as they are now.
		DataInterface diData = new DataInterface(app);
		assertEquals(playStyle, diData.preferencesGetPlayStyle());
		assertEquals(opponentId, diData.preferencesGetOpponentId());
		assertEquals(opponentName, diData.preferencesGetOpponentName());
	}
}
