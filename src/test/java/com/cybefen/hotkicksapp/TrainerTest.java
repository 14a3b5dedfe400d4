/*
 * Tests the trainer on MainActivity, where a gesture is a string of digits over a 3x3 grid of
 * cells with ids lay<digit>_2_2, drawn as a touch followed by drag events. Following the warm-up
 * sequence from a raw resource, each entry's gesture has to be drawn repeatCount times before the
 * next entry applies, and every correct drawing scores one point. After the last entry the
 * sequence wraps around into the next level, where wrong gestures cost points. Pokes on single
 * cells and an accelerometer shake are checked by the clip they start. launch signs in and stores
 * the activity that the helpers use.
 */
package com.cybefen.hotkicksapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.EnumSet;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSensor;

public class TrainerTest extends Harness {

	private Activity activity;

	/** Each drawing scores a point; after repeatCount drawings the next entry's gesture applies. */
	@Test
	public void drawingTheGestureScoresAndMovesThroughTheSequence() throws Exception {
		DataInterface diData = launch();
		JSONArray entries = sequence();
		draw(entries.getJSONObject(0).getString("gesture"));
		assertTrue(clip().endsWith("/" + raw(entries.getJSONObject(0))));
		assertEquals("+1", text(R.id.txtPointsEarned));
		assertEquals("1/" + entries.getJSONObject(0).getInt("repeatCount"), text(R.id.txtCount));
		LinearLayout yes = activity.findViewById(R.id.layYesPoints);
		waitFor(() -> ((LinearLayout.LayoutParams) yes.getLayoutParams()).weight == 1f);
		// The one correct drawing is also the stored total.
		assertEquals(1, total(diData));

		// Through the first entry with more repetitions than the first one, then one drawing of the next.
		int count = entries.getJSONObject(0).getInt("repeatCount"), next = 1;
		for (int i = 1; i < count; i++)
			draw(entries.getJSONObject(0).getString("gesture"));
		// Finds the first entry after the first one that repeats more often than it; if there is
		// none, getJSONObject throws.
		while (entries.getJSONObject(next).getInt("repeatCount") <= count)
			next++;
		// ++next makes drawEntries draw entries 1 through next in full; drawn counts every drawing
		// so far.
		int drawn = count + drawEntries(entries, 1, ++next);
		draw(entries.getJSONObject(next).getString("gesture"));
		assertTrue(clip().endsWith("/" + raw(entries.getJSONObject(next))));
		assertEquals("1/" + entries.getJSONObject(next).getInt("repeatCount"), text(R.id.txtCount));
		// Every full drawing plus one drawing of the following entry, at one point each.
		waitFor(() -> total(diData) == drawn + 1);
	}

	/** A wrong gesture costs nothing at level 0; after ten entries (level 1, orange) it plays the minus sound and takes points off. */
	@Test
	public void wrongGestureIsFreeAtLevelZeroAndCostsPointsAboveIt() throws Exception {
		// A copy-on-write list lets the stream checks iterate while new players are still being
		// added.
		List<ShadowMediaPlayer> sounds = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		DataInterface diData = launch();
		JSONArray entries = sequence();
		String second = entries.getJSONObject(1).getString("gesture");
		// Draws the first entry completely, so first equals its repeatCount.
		int first = drawEntries(entries, 0, 1);
		waitFor(() -> total(diData) == first);
		// A wrong gesture at level 0: the total must stay at first, which the wait after the next
		// entries confirms.
		draw(wrong(second));
		// e runs up to entries.length(), and e % length wraps that last step back to entry 0, so
		// level 1 begins and its next expected entry is entry 1.
		int drawn = first + drawEntries(entries, 1, entries.length() + 1);
		waitFor(() -> total(diData) == drawn);
		assertTrue(sounds.stream().noneMatch(s -> s.getSourceResId() == R.raw.minus_point_v1));
		View yes = activity.findViewById(R.id.layYesPoints);
		// The orange bar shows level 1.
		waitFor(() -> ((ColorDrawable) yes.getBackground()).getColor() == app.getColor(android.R.color.holo_orange_light));

		// Level 1, second entry: the penalty is the first entry's share, (2 - 1) * repeatCount of the second.
		draw(wrong(second));
		// The total drops by exactly the second entry's repeatCount.
		waitFor(() -> total(diData) == drawn - entries.getJSONObject(1).getInt("repeatCount"));
		// The minus sound counts whether it is still playing or already finished.
		waitFor(() -> sounds.stream().anyMatch(s -> s.getSourceResId() == R.raw.minus_point_v1
				&& EnumSet.of(State.STARTED, State.PLAYBACK_COMPLETED).contains(s.getState())));
	}

	/** Poking head or belly plays its clip and lights the kick button; shaking plays the shake clip. */
	@Test
	public void pokesAndShakePlayTheirClips() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added before launch, so the activity finds it when it registers its
		// listener.
		shadowOf(sensors).addSensor(accelerometer);
		launch();
		View kick = activity.findViewById(R.id.btnKick);
		// The kick button stays dimmed at 0.5 alpha until a poke.
		assertEquals(0.5f, kick.getAlpha(), 0);

		cell(2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(clip().endsWith("/" + R.raw.wi_vanesapokebelly_v1));
		assertEquals(1f, kick.getAlpha(), 0);
		cell(5).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(clip().endsWith("/" + R.raw.wi_vanesabellyslide_v1));

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {3, 4, 16}).setTimestamp(1).build());
		assertTrue(clip().endsWith("/" + R.raw.wi_vanesaearthquake_v1));
	}

	private DataInterface launch() {
		DataInterface diData = signIn();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		return diData;
	}

	/** The finger goes down on the first cell; the window then gets the drag over each cell, dropping on the last. */
	private void draw(String gesture) {
		// A digit minus '0' gives the cell number, so '7' becomes cell 7, id lay7_2_2.
		cell(gesture.charAt(0) - '0').dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		drag(DragEvent.ACTION_DRAG_STARTED, cell(gesture.charAt(0) - '0'));
		for (int i = 0; i < gesture.length(); i++)
			drag(i < gesture.length() - 1 ? DragEvent.ACTION_DRAG_LOCATION : DragEvent.ACTION_DROP, cell(gesture.charAt(i) - '0'));
		drag(DragEvent.ACTION_DRAG_ENDED, cell(gesture.charAt(gesture.length() - 1) - '0'));
	}

	private int drawEntries(JSONArray entries, int from, int to) throws Exception {
		int drawn = 0;
		for (int e = from; e < to; e++)
			for (int i = 0; i < entries.getJSONObject(e % entries.length()).getInt("repeatCount"); i++, drawn++)
				draw(entries.getJSONObject(e % entries.length()).getString("gesture"));
		return drawn;
	}

	private View cell(int c) {
		return activity.findViewById(app.getResources().getIdentifier("lay" + c + "_2_2", "id", app.getPackageName()));
	}

	private static String wrong(String gesture) {
		// Only the last step changes: a gesture ending in 9 gets 1, anything else gets 9, so "123"
		// becomes "129" and "789" becomes "781", never the original.
		return gesture.substring(0, gesture.length() - 1) + (gesture.endsWith("9") ? "1" : "9");
	}

	private JSONArray sequence() throws Exception {
		return new JSONObject(new Scanner(app.getResources().openRawResource(R.raw.warmupsequence), "UTF-8")
				.useDelimiter("\\A").next()).getJSONArray("clipSequence");
	}

	private int raw(JSONObject entry) throws Exception {
		return app.getResources().getIdentifier(entry.getString("clipName"), "raw", app.getPackageName());
	}

	private String clip() {
		return shadowOf((MyVideoView) activity.findViewById(R.id.videoView)).getVideoURIString();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
