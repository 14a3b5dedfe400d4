package com.cybefen.hotkicksapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class OpponentTest extends Harness {

	/** Job 6: Vanessa's button chooses her and returns OK; Back after another choice resets to her. */
	@Test
	public void vanessaButtonAndBackChooseVanessa() throws Exception {
		DataInterface diData = new DataInterface(app);
		diData.preferencesSetOpponentId("FR");
		FriendsActivity activity = launch();
		activity.findViewById(R.id.btnCountry).performClick();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertChosen(0, VANESSA, "Vanessa");

		diData.preferencesSetPlayStyle(2);
		diData.preferencesSetOpponentId("FR");
		FriendsActivity again = launch();
		again.findViewById(R.id.btnVanessa).performClick();
		assertReturnedOk(again);
		assertChosen(0, VANESSA, "Vanessa");
	}

	/** Job 6: Friends, once signed in with Facebook, lists the friends with wildcard opponents first, searchable; a pick returns OK. */
	@Test
	public void friendsListWildcardFirstSearchAndPick() throws Exception {
		new DataInterface(app).preferencesSetOpponentsWildCard("100004");
		FriendsActivity activity = launch();
		activity.findViewById(R.id.btnFriends).performClick();
		activity.findViewById(R.id.authButton).performClick();
		ListView list = activity.findViewById(R.id.listFriends);
		waitFor(() -> names(list).size() == 3);
		assertEquals(Arrays.asList("Zoe Miller", "Kenji Tanaka", "Maria Silva"), names(list));

		search(activity, "mar");
		waitFor(() -> names(list).equals(Arrays.asList("Maria Silva")));
		list.performItemClick(row(list, 0), 0, 0);
		assertReturnedOk(activity);
		assertChosen(1, "100002", "Maria Silva");
	}

	/** Job 6: Countries lists every country with its flag, searchable; a pick is stored and returns OK. */
	@Test
	public void countriesListWithFlagsSearchAndPick() throws Exception {
		FriendsActivity activity = launch();
		activity.findViewById(R.id.btnCountry).performClick();
		ListView list = activity.findViewById(R.id.listFriends);
		assertEquals(app.getResources().getStringArray(R.array.countries).length, list.getAdapter().getCount());
		assertEquals("Afghanistan", names(list).get(0));
		assertEquals(R.drawable.af, flag(row(list, 0)));

		search(activity, "germ");
		assertEquals(Arrays.asList("East Germany", "Germany"), names(list));
		assertEquals(R.drawable.de, flag(row(list, 1)));
		list.performItemClick(row(list, 1), 1, 1);
		assertReturnedOk(activity);
		assertChosen(2, "DE", "Germany");
	}

	/** Job 13: a picked country becomes the player's country on the server and in the preferences, and the screen closes. */
	@Test
	public void myCountryPickUpdatesServerAndPreferences() throws Exception {
		DataInterface diData = signIn();
		CountryActivity activity = Robolectric.buildActivity(CountryActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.listFriends);
		int france = names(list).indexOf("France");
		list.performItemClick(row(list, france), france, france);
		waitFor(activity::isFinishing);
		assertEquals("FR", diData.preferencesGetCountryCode());
		JSONObject user = api("GET", "user", diData.preferencesGetToken(), null);
		assertEquals("FR", user.getString("countryCode"));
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
		return list.getAdapter().getView(position, null, list);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			names.add(((TextView) row(list, i).findViewById(R.id.txt_friend_nickname_item)).getText().toString());
		return names;
	}

	private static int flag(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.img_profile)).getDrawable()).getCreatedFromResId();
	}

	private static void assertReturnedOk(Activity activity) {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	private void assertChosen(int playStyle, String opponentId, String opponentName) {
		DataInterface diData = new DataInterface(app);
		assertEquals(playStyle, diData.preferencesGetPlayStyle());
		assertEquals(opponentId, diData.preferencesGetOpponentId());
		assertEquals(opponentName, diData.preferencesGetOpponentName());
	}
}
