/*
 * Tests the swipe trainer in MainSwipeActivity, where a gesture is a string of region digits over
 * a 9x9 grid of cells with ids lay<region>_<row>_<col>. The tests read the warm-up sequence from a
 * raw resource to learn each entry's gesture, repeat count and clip. They draw gestures as a touch
 * followed by drag events, then check the clip playing, the count text, the weight of the points
 * bar and the stored total. Each test assigns activity before the draw, cell and clip helpers use
 * it.
 */
package com.cybefen.hotkicksapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SwipeTrainerTest extends Harness {

	private Activity activity;

	/** Points restart at 0; each swipe of the gesture over the 9x9 grid plays its clip and scores, as on the 3x3 trainer. */
	@Test
	public void swipeTrainerRestartsAtZeroAndScoresEachSwipe() throws Exception {
		DataInterface diData = signIn();
		// The 30 stored points must drop to 0 when the screen starts.
		diData.preferencesSetTrainingPoints(30);
		activity = Robolectric.buildActivity(MainSwipeActivity.class).setup().get();
		LinearLayout yes = activity.findViewById(R.id.layYesPoints);
		assertEquals(0, diData.preferencesGetTrainingPoints());
		// The weight of the points bar follows the points, so 0 points means a weight of 0.
		assertEquals(0f, ((LinearLayout.LayoutParams) yes.getLayoutParams()).weight, 0);

		JSONArray entries = entries();
		JSONObject first = entries.getJSONObject(0), second = entries.getJSONObject(1);
		draw(first.getString("gesture"));
		assertTrue(clip().endsWith("/" + raw(first)));
		assertEquals("+1", ((TextView) activity.findViewById(R.id.txtPointsEarned)).getText().toString());
		// The count reads "done/repeatCount", so one drawing of the first entry shows "1/" plus
		// its repeat count.
		assertEquals("1/" + first.getInt("repeatCount"), ((TextView) activity.findViewById(R.id.txtCount)).getText().toString());
		waitFor(() -> ((LinearLayout.LayoutParams) yes.getLayoutParams()).weight == 1f);
		assertEquals(1, total(diData));

		// One drawing is already done, so the loop finishes the first entry; the next drawing then
		// belongs to the second entry.
		for (int i = 1; i < first.getInt("repeatCount"); i++)
			draw(first.getString("gesture"));
		draw(second.getString("gesture"));
		assertTrue(clip().endsWith("/" + raw(second)));
		// One point per drawing: all of the first entry's repeats, plus one drawing of the second.
		waitFor(() -> total(diData) == first.getInt("repeatCount") + 1);
	}

	/** A wrong swipe at level 1 takes its penalty once, on the server and on the bar; the level restarts and goes on to entry 1. */
	@Test
	public void wrongSwipeAtLevelOneTakesPenaltyOnceAndRestartsTheLevel() throws Exception {
		DataInterface diData = signIn();
		activity = Robolectric.buildActivity(MainSwipeActivity.class).setup().get();
		LinearLayout yes = activity.findViewById(R.id.layYesPoints);
		JSONArray entries = entries();
		// i runs 0 to 10, eleven entries; the last one is entry 0 again (10 % 10 = 0), which
		// starts level 1.
		for (int i = 0; i <= 10; i++)
			play(entries.getJSONObject(i % 10));
		waitFor(() -> total(diData) == 32);
		JSONObject first = entries.getJSONObject(0), second = entries.getJSONObject(1);
		TextView text = activity.findViewById(R.id.textPattern);
		// With "789" in place of the second entry's gesture, the total falls from 32 to 30, the
		// bar weight falls to 30, and the pattern text goes back to the first entry, so the level
		// starts over.
		draw("789");
		waitFor(() -> text.getText().toString().equals(first.getString("gesture") + " : ")
				&& ((LinearLayout.LayoutParams) yes.getLayoutParams()).weight == 30f);
		assertEquals(30, total(diData));
		// Replays the first entry, then one drawing of the second; the expected 34 is 30 plus
		// those drawings at one point each.
		play(first);
		draw(second.getString("gesture"));
		assertTrue(clip().endsWith("/" + raw(second)));
		waitFor(() -> total(diData) == 34);
	}

	private JSONArray entries() throws Exception {
		// The \A delimiter makes next() return the whole resource as one token.
		return new JSONObject(new Scanner(app.getResources().openRawResource(R.raw.warmupsequence), "UTF-8")
				.useDelimiter("\\A").next()).getJSONArray("clipSequence");
	}

	/** Swipes the entry's gesture as many times as it repeats. */
	private void play(JSONObject entry) throws Exception {
		for (int n = 0; n < entry.getInt("repeatCount"); n++)
			draw(entry.getString("gesture"));
	}

	/** The finger goes down in a corner cell of the first region; the window then gets the drag over each region's centre. */
	private void draw(String gesture) {
		// The finger goes down at coordinates (1, 1) of the first region's _1_1 cell, and the drag
		// starts from that same cell.
		cell(gesture.charAt(0), "_1_1").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		drag(DragEvent.ACTION_DRAG_STARTED, cell(gesture.charAt(0), "_1_1"));
		for (int i = 0; i < gesture.length(); i++)
			drag(i < gesture.length() - 1 ? DragEvent.ACTION_DRAG_LOCATION : DragEvent.ACTION_DROP, cell(gesture.charAt(i), "_2_2"));
		drag(DragEvent.ACTION_DRAG_ENDED, cell(gesture.charAt(gesture.length() - 1), "_2_2"));
	}

	private int raw(JSONObject entry) throws Exception {
		// getIdentifier returns 0 when no raw resource has that clip name.
		return app.getResources().getIdentifier(entry.getString("clipName"), "raw", app.getPackageName());
	}

	private String clip() {
		// The video URI ends with "/" and the raw resource id, which the tests match with
		// endsWith.
		return shadowOf((MyVideoView) activity.findViewById(R.id.videoView)).getVideoURIString();
	}

	private View cell(char region, String cell) {
		// For example, region '5' with cell "_2_2" gives the id name "lay5_2_2".
		return activity.findViewById(app.getResources().getIdentifier("lay" + region + cell, "id", app.getPackageName()));
	}
}
