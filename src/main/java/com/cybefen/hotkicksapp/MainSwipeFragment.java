/*
 * Runs a gesture-tracing exercise screen: the user presses one of nine cells and drags through
 * others to spell the digit string in patternToDraw, while a MyVideoView plays clips. Touch
 * listeners start an Android drag, the drag listener on each cell's _2_2 sub-cell grows pattern
 * and shows a fade circle, and checkIfPatternMatch compares the result with the target. A match
 * plays the active clip and runs changeVideo, updateTrainingPoints and changeNextVideoParams,
 * which step through the clipSequence read from a raw JSON resource and raise level after a full
 * pass, while a failed drop can cost points at levels 1 and 2. Pokes on cells 2 and 5, phone
 * shakes and onResume play short clips, after which the completion listener falls back to an idle
 * eye clip; canPlay and the basePosePlay flags are shared by these paths. onCreateView must parse
 * the JSON and find the views before changeVideoParams loads the first entry.
 */
package com.cybefen.hotkicksapp;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class MainSwipeFragment extends Fragment {

	private static final String TAG = "MainFragment";

	/**
	 * Root of the inflated layout; all views below are looked up inside it.
	 */
	private View view;

	/**
	 * Holds only the latest point sound; onDestroy releases it.
	 */
	MediaPlayer mGameSounds;

	/**
	 * Stores training points in preferences and sends them to a server; made anew in each
	 * onCreateView.
	 */
	public DataInterface diData;

	/**
	 * Analytics client; if getInstance throws it stays null, and each track call sits in its own
	 * try block, so a failed track is caught there.
	 */
	MixpanelAPI mMixpanel;

	public MyVideoView videoView;
	/**
	 * Gates all drag handling and pattern checks; starts true.
	 */
	private boolean canDraw = true;
	/**
	 * False from a pattern match until that exercise clip completes; while false, shakes and loop
	 * clips are ignored.
	 */
	public boolean canPlay = true;
	public boolean canComunicate = true;

	/**
	 * Index of the next loopMovies entry to play; wraps by the array length.
	 */
	private int loopCount = 0;
	/**
	 * Raw resource ids of the reaction clips, set in prepareLayoutsAndButtons; 0 until then.
	 */
	private int faceMovie = 0;
	private int bellyMovie = 0;
	private int shakeMovie = 0;
	private int helpMovie = 0;
	private int[] loopMovies;
	/**
	 * Set when an idle eye clip starts after a match, so onPrepared turns canPlay back on for it.
	 */
	private boolean basePosePlay = false;
	/**
	 * Set before a reaction or loop clip starts, so the completion listener follows that clip with
	 * one idle eye clip.
	 */
	private boolean basePosePlayAfter = false;
	/**
	 * Set on each poke of cell 2 or 5.
	 */
	public boolean babePoked = false;

	// animations

	private Animation animFade1;
	/**
	 * animFade1 to animFade9 each belong to one cell overlay and are reused for every circle drawn
	 * on that cell.
	 */
	private Animation animFade2;
	private Animation animFade3;
	private Animation animFade4;
	private Animation animFade5;
	private Animation animFade6;
	private Animation animFade7;
	private Animation animFade8;
	private Animation animFade9;
	/**
	 * Fade-out used by the splash and later by the level-complete overlay.
	 */
	private Animation animSplash;
	/**
	 * Fires the splash fade once, one second after the view is created.
	 */
	private Timer timerForSplash;
	private Animation animBubble;

	Runnable runnableLoginFB;

	private Rect rect;

	// inputs
	private int points = 0;
	/**
	 * Digits of the cells crossed in the current drag, in order, e.g. "125" after passing cells 1,
	 * 2 and 5.
	 */
	private String pattern = "";
	/**
	 * Digit of the cell the finger is on, or "" once a step failed or the drag was dropped.
	 */
	private String currentSimbol = "";

	// level
	private int level = 0;
	/**
	 * Sits one entry past the active clipSequence entry, because each loader increments it after
	 * reading; it wraps at 10.
	 */
	private int currentSequenceIndex = 0;
	/**
	 * Points for each repeat of the active entry, indexed by currentMovieCount; the loaders refill
	 * it with 1s.
	 */
	private int[] currentPoints = { 1, 1, 1 };
	/**
	 * Exercise clip of the active entry, replaced from the JSON by changeVideoParams.
	 */
	private int currentMovie = R.raw.we_vanesabumkicks_v1;
	/**
	 * Repeats of the active entry already completed.
	 */
	private int currentMovieCount = 3;
	/**
	 * repeatCount of the active entry.
	 */
	private int maxMovieCount = 3;
	/**
	 * Target digit string; a trace must spell it exactly to score.
	 */
	private String patternToDraw = "1256";

	// Json
	JSONObject warmupsequence;

	// views
	View.OnTouchListener mOnTouchListener;
	/**
	 * Points bubble shown on each match.
	 */
	LinearLayout layBubble;
	LinearLayout laySwipe;
	/**
	 * lay1 to lay9 are the circle overlays of the nine cells, kept at alpha 0 when idle.
	 */
	LinearLayout lay1;
	LinearLayout lay2;
	LinearLayout lay3;
	LinearLayout lay4;
	LinearLayout lay5;
	LinearLayout lay6;
	LinearLayout lay7;
	LinearLayout lay8;
	LinearLayout lay9;
	public LinearLayout laySplash;

	/**
	 * Sub-cells of cell 1; all nine get the same touch listener and only lay1_2_2 also gets a drag
	 * listener, as for every other cell.
	 */
	LinearLayout lay1_1_1;
	LinearLayout lay1_1_2;
	LinearLayout lay1_1_3;
	LinearLayout lay1_2_1;
	LinearLayout lay1_2_2;
	LinearLayout lay1_2_3;
	LinearLayout lay1_3_1;
	LinearLayout lay1_3_2;
	LinearLayout lay1_3_3;

	LinearLayout lay2_1_1;
	LinearLayout lay2_1_2;
	LinearLayout lay2_1_3;
	LinearLayout lay2_2_1;
	LinearLayout lay2_2_2;
	LinearLayout lay2_2_3;
	LinearLayout lay2_3_1;
	LinearLayout lay2_3_2;
	LinearLayout lay2_3_3;

	LinearLayout lay3_1_1;
	LinearLayout lay3_1_2;
	LinearLayout lay3_1_3;
	LinearLayout lay3_2_1;
	LinearLayout lay3_2_2;
	LinearLayout lay3_2_3;
	LinearLayout lay3_3_1;
	LinearLayout lay3_3_2;
	LinearLayout lay3_3_3;

	LinearLayout lay4_1_1;
	LinearLayout lay4_1_2;
	LinearLayout lay4_1_3;
	LinearLayout lay4_2_1;
	LinearLayout lay4_2_2;
	LinearLayout lay4_2_3;
	LinearLayout lay4_3_1;
	LinearLayout lay4_3_2;
	LinearLayout lay4_3_3;

	LinearLayout lay5_1_1;
	LinearLayout lay5_1_2;
	LinearLayout lay5_1_3;
	LinearLayout lay5_2_1;
	LinearLayout lay5_2_2;
	LinearLayout lay5_2_3;
	LinearLayout lay5_3_1;
	LinearLayout lay5_3_2;
	LinearLayout lay5_3_3;

	LinearLayout lay6_1_1;
	LinearLayout lay6_1_2;
	LinearLayout lay6_1_3;
	LinearLayout lay6_2_1;
	LinearLayout lay6_2_2;
	LinearLayout lay6_2_3;
	LinearLayout lay6_3_1;
	LinearLayout lay6_3_2;
	LinearLayout lay6_3_3;

	LinearLayout lay7_1_1;
	LinearLayout lay7_1_2;
	LinearLayout lay7_1_3;
	LinearLayout lay7_2_1;
	LinearLayout lay7_2_2;
	LinearLayout lay7_2_3;
	LinearLayout lay7_3_1;
	LinearLayout lay7_3_2;
	LinearLayout lay7_3_3;

	LinearLayout lay8_1_1;
	LinearLayout lay8_1_2;
	LinearLayout lay8_1_3;
	LinearLayout lay8_2_1;
	LinearLayout lay8_2_2;
	LinearLayout lay8_2_3;
	LinearLayout lay8_3_1;
	LinearLayout lay8_3_2;
	LinearLayout lay8_3_3;

	LinearLayout lay9_1_1;
	LinearLayout lay9_1_2;
	LinearLayout lay9_1_3;
	LinearLayout lay9_2_1;
	LinearLayout lay9_2_2;
	LinearLayout lay9_2_3;
	LinearLayout lay9_3_1;
	LinearLayout lay9_3_2;
	LinearLayout lay9_3_3;

	/**
	 * Overlay faded in with animSplash when a level is completed.
	 */
	LinearLayout layLevelComplete;
	/**
	 * Empty and filled parts of the points bar; preparePoints splits their layout weights.
	 */
	LinearLayout layNoPoints;
	LinearLayout layYesPoints;
	public Button btnLater;
	TextView txtCount;
	TextView txtPointsEarned;
	Activity mainActivity;

	/**
	 * texts
	 */
	private TextView textPattern;

	/**
	 * sensors
	 */
	private float mAccel; // acceleration apart from gravity
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // last acceleration including gravity
	private float fShakeDelta = 6; // this is the amount of acceleration to
									// detect a shake, change it to make it more
									// or less sensitive!! Higher value is less
									// sensitive
	private SensorManager mSensorManager;

	/**
	 * Detects shakes: mAccelCurrent is the length of each accelerometer vector and mAccel a
	 * decaying sum of its changes.
	 */
	private final SensorEventListener mSensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent se) {
			try {
				float x = se.values[0];
				float y = se.values[1];
				float z = se.values[2];
				mAccelLast = mAccelCurrent;
				// Length of the acceleration vector; about 9.81 while the phone lies still.
				mAccelCurrent = (float) Math.sqrt((double) (x * x + y * y + z
						* z));
				float delta = mAccelCurrent - mAccelLast;
				// Each reading keeps 90% of the old value and adds the new change, so steady
				// gravity fades out. From rest, a jump of the length from 9.81 to 17 adds about
				// 7.2, above fShakeDelta 6, and counts as a shake; slow drift stays below it.
				mAccel = mAccel * 0.9f + delta; // perform low-cut filter

				// canPlay keeps a shake from cutting off the exercise clip played after a match.
				if (Math.abs(mAccel) > fShakeDelta && canPlay) {
					// Shake Detected.
					basePosePlayAfter = true;
					videoView.setVideoURI(Uri.parse("android.resource://"
							+ getActivity().getPackageName() + "/"
							+ shakeMovie));
					videoView.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Builds the screen in a fixed order: analytics, data store, JSON rules, views, delayed splash
	 * fade, video, grid, empty points bar, shake sensor and finally the first sequence entry.
	 * changeVideoParams comes last because it needs both warmupsequence and textPattern.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater
				.inflate(R.layout.activity_main_swipe, container, false);

		// Mixpanel
		try {
			mMixpanel = MixpanelAPI.getInstance(getActivity()
					.getApplicationContext(),
					"YOUR_MIXPANEL_TOKEN");
		} catch (Exception e) {
			e.printStackTrace();
		}

		diData = new DataInterface(getActivity().getApplicationContext());
		// Both point counters in preferences restart at zero each time the view is created.
		diData.preferencesSetPointToPostToServer(0);
		diData.preferencesSetTrainingPoints(0);
		// Network state is only read here in this class.
		canComunicate = diData.networkAvailable();

		// Loading config
		prepareJsonGestureRules();
		// Sets textPattern, the bubble, the points bar and the reaction clip ids that later steps
		// use.
		prepareLayoutsAndButtons(view);

		// Splash
		timerForSplash = new Timer();
		// The TimerTask runs on the timer's own thread, so the fade is posted to the UI thread,
		// where views must be touched.
		timerForSplash.schedule(new TimerTask() {
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							laySplash.setAnimation(animSplash);
							laySplash.startAnimation(animSplash);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
			}
		}, 1000L);

		prepareVideoView(view);
		// Starts the R.raw.main clip set in prepareVideoView.
		videoView.start();
		prepareGestureEngine(view);
		// Draws the points bar empty until the first points update.
		preparePoints(0L);

		// Shake detection

		try {
			mSensorManager = (SensorManager) getActivity().getSystemService(
					Context.SENSOR_SERVICE);
			mSensorManager.registerListener(mSensorListener, mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
			mAccel = 0.00f;
			// Baselines start at gravity so the first reading gives a delta near 0; from 0 the
			// first delta would be about 9.81, above fShakeDelta 6, and would count as a shake.
			mAccelCurrent = SensorManager.GRAVITY_EARTH;
			mAccelLast = SensorManager.GRAVITY_EARTH;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Loads entry 0 of clipSequence as the first target.
		changeVideoParams();
		return view;
	}

	/**
	 * The filled part gets weight points and the empty part 100 - points, and both have height 0,
	 * so the filled part takes points percent of the height; 30 gives a 70/30 split. The level
	 * picks the colour: green, orange or red for 0, 1 or 2, and any other level keeps the last
	 * colour.
	 */
	public void preparePoints(long points) {
		try {
			if (level == 0) {
				layYesPoints.setBackgroundColor(getActivity().getResources()
						.getColor(android.R.color.holo_green_light));
			} else if (level == 1) {
				layYesPoints.setBackgroundColor(getActivity().getResources()
						.getColor(android.R.color.holo_orange_light));
			} else if (level == 2) {
				layYesPoints.setBackgroundColor(getActivity().getResources()
						.getColor(android.R.color.holo_red_light));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Zero or negative totals show an empty bar rather than passing a negative weight.
			if (points <= 0) {
				LinearLayout.LayoutParams paramsNO = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0, Float
								.valueOf(100));
				layNoPoints.setLayoutParams(paramsNO);
				LinearLayout.LayoutParams paramsYES = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0, Float
								.valueOf(0));
				layYesPoints.setLayoutParams(paramsYES);
				return;
			}
			LinearLayout.LayoutParams paramsNO = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, Float
							.valueOf(100 - points));
			layNoPoints.setLayoutParams(paramsNO);
			LinearLayout.LayoutParams paramsYES = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, Float
							.valueOf(points));
			layYesPoints.setLayoutParams(paramsYES);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On a parse error, which includes the "" returned when reading fails, warmupsequence stays
	 * null.
	 */
	private void prepareJsonGestureRules() {
		try {
			warmupsequence = new JSONObject(readFromFileSequence());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads one fade per cell, finds the overlays and the 81 sub-cells, hides the overlays and
	 * binds listeners: any sub-cell reacts to a press, but only the _2_2 sub-cell of each cell
	 * gets drag events.
	 */
	private void prepareGestureEngine(View view) {

		animFade1 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fadeinandout1);
		animFade2 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fadeinandout2);
		animFade3 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fadeinandout3);
		animFade4 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fadeinandout4);
		animFade5 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fadeinandout5);
		animFade6 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fadeinandout6);
		animFade7 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fadeinandout7);
		animFade8 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fadeinandout8);
		animFade9 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fadeinandout9);

		// fillAfter keeps each overlay at the fade's final state after it ends instead of snapping
		// back.
		animFade1.setFillAfter(true);
		animFade2.setFillAfter(true);
		animFade3.setFillAfter(true);
		animFade4.setFillAfter(true);
		animFade5.setFillAfter(true);
		animFade6.setFillAfter(true);
		animFade7.setFillAfter(true);
		animFade8.setFillAfter(true);
		animFade9.setFillAfter(true);

		laySwipe = (LinearLayout) view.findViewById(R.id.laySwipe);
		lay1 = (LinearLayout) view.findViewById(R.id.lay1);
		lay2 = (LinearLayout) view.findViewById(R.id.lay2);
		lay3 = (LinearLayout) view.findViewById(R.id.lay3);
		lay4 = (LinearLayout) view.findViewById(R.id.lay4);
		lay5 = (LinearLayout) view.findViewById(R.id.lay5);
		lay6 = (LinearLayout) view.findViewById(R.id.lay6);
		lay7 = (LinearLayout) view.findViewById(R.id.lay7);
		lay8 = (LinearLayout) view.findViewById(R.id.lay8);
		lay9 = (LinearLayout) view.findViewById(R.id.lay9);
		lay1_1_1 = (LinearLayout) view.findViewById(R.id.lay1_1_1);
		lay1_1_2 = (LinearLayout) view.findViewById(R.id.lay1_1_2);
		lay1_1_3 = (LinearLayout) view.findViewById(R.id.lay1_1_3);
		lay1_2_1 = (LinearLayout) view.findViewById(R.id.lay1_2_1);
		lay1_2_2 = (LinearLayout) view.findViewById(R.id.lay1_2_2);
		lay1_2_3 = (LinearLayout) view.findViewById(R.id.lay1_2_3);
		lay1_3_1 = (LinearLayout) view.findViewById(R.id.lay1_3_1);
		lay1_3_2 = (LinearLayout) view.findViewById(R.id.lay1_3_2);
		lay1_3_3 = (LinearLayout) view.findViewById(R.id.lay1_3_3);
		lay2_1_1 = (LinearLayout) view.findViewById(R.id.lay2_1_1);
		lay2_1_2 = (LinearLayout) view.findViewById(R.id.lay2_1_2);
		lay2_1_3 = (LinearLayout) view.findViewById(R.id.lay2_1_3);
		lay2_2_1 = (LinearLayout) view.findViewById(R.id.lay2_2_1);
		lay2_2_2 = (LinearLayout) view.findViewById(R.id.lay2_2_2);
		lay2_2_3 = (LinearLayout) view.findViewById(R.id.lay2_2_3);
		lay2_3_1 = (LinearLayout) view.findViewById(R.id.lay2_3_1);
		lay2_3_2 = (LinearLayout) view.findViewById(R.id.lay2_3_2);
		lay2_3_3 = (LinearLayout) view.findViewById(R.id.lay2_3_3);
		lay3_1_1 = (LinearLayout) view.findViewById(R.id.lay3_1_1);
		lay3_1_2 = (LinearLayout) view.findViewById(R.id.lay3_1_2);
		lay3_1_3 = (LinearLayout) view.findViewById(R.id.lay3_1_3);
		lay3_2_1 = (LinearLayout) view.findViewById(R.id.lay3_2_1);
		lay3_2_2 = (LinearLayout) view.findViewById(R.id.lay3_2_2);
		lay3_2_3 = (LinearLayout) view.findViewById(R.id.lay3_2_3);
		lay3_3_1 = (LinearLayout) view.findViewById(R.id.lay3_3_1);
		lay3_3_2 = (LinearLayout) view.findViewById(R.id.lay3_3_2);
		lay3_3_3 = (LinearLayout) view.findViewById(R.id.lay3_3_3);
		lay4_1_1 = (LinearLayout) view.findViewById(R.id.lay4_1_1);
		lay4_1_2 = (LinearLayout) view.findViewById(R.id.lay4_1_2);
		lay4_1_3 = (LinearLayout) view.findViewById(R.id.lay4_1_3);
		lay4_2_1 = (LinearLayout) view.findViewById(R.id.lay4_2_1);
		lay4_2_2 = (LinearLayout) view.findViewById(R.id.lay4_2_2);
		lay4_2_3 = (LinearLayout) view.findViewById(R.id.lay4_2_3);
		lay4_3_1 = (LinearLayout) view.findViewById(R.id.lay4_3_1);
		lay4_3_2 = (LinearLayout) view.findViewById(R.id.lay4_3_2);
		lay4_3_3 = (LinearLayout) view.findViewById(R.id.lay4_3_3);
		lay5_1_1 = (LinearLayout) view.findViewById(R.id.lay5_1_1);
		lay5_1_2 = (LinearLayout) view.findViewById(R.id.lay5_1_2);
		lay5_1_3 = (LinearLayout) view.findViewById(R.id.lay5_1_3);
		lay5_2_1 = (LinearLayout) view.findViewById(R.id.lay5_2_1);
		lay5_2_2 = (LinearLayout) view.findViewById(R.id.lay5_2_2);
		lay5_2_3 = (LinearLayout) view.findViewById(R.id.lay5_2_3);
		lay5_3_1 = (LinearLayout) view.findViewById(R.id.lay5_3_1);
		lay5_3_2 = (LinearLayout) view.findViewById(R.id.lay5_3_2);
		lay5_3_3 = (LinearLayout) view.findViewById(R.id.lay5_3_3);
		lay6_1_1 = (LinearLayout) view.findViewById(R.id.lay6_1_1);
		lay6_1_2 = (LinearLayout) view.findViewById(R.id.lay6_1_2);
		lay6_1_3 = (LinearLayout) view.findViewById(R.id.lay6_1_3);
		lay6_2_1 = (LinearLayout) view.findViewById(R.id.lay6_2_1);
		lay6_2_2 = (LinearLayout) view.findViewById(R.id.lay6_2_2);
		lay6_2_3 = (LinearLayout) view.findViewById(R.id.lay6_2_3);
		lay6_3_1 = (LinearLayout) view.findViewById(R.id.lay6_3_1);
		lay6_3_2 = (LinearLayout) view.findViewById(R.id.lay6_3_2);
		lay6_3_3 = (LinearLayout) view.findViewById(R.id.lay6_3_3);
		lay7_1_1 = (LinearLayout) view.findViewById(R.id.lay7_1_1);
		lay7_1_2 = (LinearLayout) view.findViewById(R.id.lay7_1_2);
		lay7_1_3 = (LinearLayout) view.findViewById(R.id.lay7_1_3);
		lay7_2_1 = (LinearLayout) view.findViewById(R.id.lay7_2_1);
		lay7_2_2 = (LinearLayout) view.findViewById(R.id.lay7_2_2);
		lay7_2_3 = (LinearLayout) view.findViewById(R.id.lay7_2_3);
		lay7_3_1 = (LinearLayout) view.findViewById(R.id.lay7_3_1);
		lay7_3_2 = (LinearLayout) view.findViewById(R.id.lay7_3_2);
		lay7_3_3 = (LinearLayout) view.findViewById(R.id.lay7_3_3);
		lay8_1_1 = (LinearLayout) view.findViewById(R.id.lay8_1_1);
		lay8_1_2 = (LinearLayout) view.findViewById(R.id.lay8_1_2);
		lay8_1_3 = (LinearLayout) view.findViewById(R.id.lay8_1_3);
		lay8_2_1 = (LinearLayout) view.findViewById(R.id.lay8_2_1);
		lay8_2_2 = (LinearLayout) view.findViewById(R.id.lay8_2_2);
		lay8_2_3 = (LinearLayout) view.findViewById(R.id.lay8_2_3);
		lay8_3_1 = (LinearLayout) view.findViewById(R.id.lay8_3_1);
		lay8_3_2 = (LinearLayout) view.findViewById(R.id.lay8_3_2);
		lay8_3_3 = (LinearLayout) view.findViewById(R.id.lay8_3_3);
		lay9_1_1 = (LinearLayout) view.findViewById(R.id.lay9_1_1);
		lay9_1_2 = (LinearLayout) view.findViewById(R.id.lay9_1_2);
		lay9_1_3 = (LinearLayout) view.findViewById(R.id.lay9_1_3);
		lay9_2_1 = (LinearLayout) view.findViewById(R.id.lay9_2_1);
		lay9_2_2 = (LinearLayout) view.findViewById(R.id.lay9_2_2);
		lay9_2_3 = (LinearLayout) view.findViewById(R.id.lay9_2_3);
		lay9_3_1 = (LinearLayout) view.findViewById(R.id.lay9_3_1);
		lay9_3_2 = (LinearLayout) view.findViewById(R.id.lay9_3_2);
		lay9_3_3 = (LinearLayout) view.findViewById(R.id.lay9_3_3);

		lay1.setAnimation(animFade1);
		lay2.setAnimation(animFade2);
		lay3.setAnimation(animFade3);
		lay4.setAnimation(animFade4);
		lay5.setAnimation(animFade5);
		lay6.setAnimation(animFade6);
		lay7.setAnimation(animFade7);
		lay8.setAnimation(animFade8);
		lay9.setAnimation(animFade9);

		// Overlays start invisible; showCircle sets alpha 1 before each fade.
		lay1.setAlpha(0);
		lay2.setAlpha(0);
		lay3.setAlpha(0);
		lay4.setAlpha(0);
		lay5.setAlpha(0);
		lay6.setAlpha(0);
		lay7.setAlpha(0);
		lay8.setAlpha(0);
		lay9.setAlpha(0);

		try {
			lay1_1_1.setOnTouchListener(new myTouchListener1());
			lay1_1_2.setOnTouchListener(new myTouchListener1());
			lay1_1_3.setOnTouchListener(new myTouchListener1());
			lay1_2_1.setOnTouchListener(new myTouchListener1());
			lay1_2_2.setOnTouchListener(new myTouchListener1());
			lay1_2_3.setOnTouchListener(new myTouchListener1());
			lay1_3_1.setOnTouchListener(new myTouchListener1());
			lay1_3_2.setOnTouchListener(new myTouchListener1());
			lay1_3_3.setOnTouchListener(new myTouchListener1());

			// Cell 2's sub-cells play the face clip instead of starting a trace; cell 5 does the
			// same with the belly clip.
			lay2_1_1.setOnTouchListener(new myTouchListener2());
			lay2_1_2.setOnTouchListener(new myTouchListener2());
			lay2_1_3.setOnTouchListener(new myTouchListener2());
			lay2_2_1.setOnTouchListener(new myTouchListener2());
			lay2_2_2.setOnTouchListener(new myTouchListener2());
			lay2_2_3.setOnTouchListener(new myTouchListener2());
			lay2_3_1.setOnTouchListener(new myTouchListener2());
			lay2_3_2.setOnTouchListener(new myTouchListener2());
			lay2_3_3.setOnTouchListener(new myTouchListener2());

			lay3_1_1.setOnTouchListener(new myTouchListener3());
			lay3_1_2.setOnTouchListener(new myTouchListener3());
			lay3_1_3.setOnTouchListener(new myTouchListener3());
			lay3_2_1.setOnTouchListener(new myTouchListener3());
			lay3_2_2.setOnTouchListener(new myTouchListener3());
			lay3_2_3.setOnTouchListener(new myTouchListener3());
			lay3_3_1.setOnTouchListener(new myTouchListener3());
			lay3_3_2.setOnTouchListener(new myTouchListener3());
			lay3_3_3.setOnTouchListener(new myTouchListener3());

			lay4_1_1.setOnTouchListener(new myTouchListener4());
			lay4_1_2.setOnTouchListener(new myTouchListener4());
			lay4_1_3.setOnTouchListener(new myTouchListener4());
			lay4_2_1.setOnTouchListener(new myTouchListener4());
			lay4_2_2.setOnTouchListener(new myTouchListener4());
			lay4_2_3.setOnTouchListener(new myTouchListener4());
			lay4_3_1.setOnTouchListener(new myTouchListener4());
			lay4_3_2.setOnTouchListener(new myTouchListener4());
			lay4_3_3.setOnTouchListener(new myTouchListener4());

			lay5_1_1.setOnTouchListener(new myTouchListener5());
			lay5_1_2.setOnTouchListener(new myTouchListener5());
			lay5_1_3.setOnTouchListener(new myTouchListener5());
			lay5_2_1.setOnTouchListener(new myTouchListener5());
			lay5_2_2.setOnTouchListener(new myTouchListener5());
			lay5_2_3.setOnTouchListener(new myTouchListener5());
			lay5_3_1.setOnTouchListener(new myTouchListener5());
			lay5_3_2.setOnTouchListener(new myTouchListener5());
			lay5_3_3.setOnTouchListener(new myTouchListener5());

			lay6_1_1.setOnTouchListener(new myTouchListener6());
			lay6_1_2.setOnTouchListener(new myTouchListener6());
			lay6_1_3.setOnTouchListener(new myTouchListener6());
			lay6_2_1.setOnTouchListener(new myTouchListener6());
			lay6_2_2.setOnTouchListener(new myTouchListener6());
			lay6_2_3.setOnTouchListener(new myTouchListener6());
			lay6_3_1.setOnTouchListener(new myTouchListener6());
			lay6_3_2.setOnTouchListener(new myTouchListener6());
			lay6_3_3.setOnTouchListener(new myTouchListener6());

			lay7_1_1.setOnTouchListener(new myTouchListener7());
			lay7_1_2.setOnTouchListener(new myTouchListener7());
			lay7_1_3.setOnTouchListener(new myTouchListener7());
			lay7_2_1.setOnTouchListener(new myTouchListener7());
			lay7_2_2.setOnTouchListener(new myTouchListener7());
			lay7_2_3.setOnTouchListener(new myTouchListener7());
			lay7_3_1.setOnTouchListener(new myTouchListener7());
			lay7_3_2.setOnTouchListener(new myTouchListener7());
			lay7_3_3.setOnTouchListener(new myTouchListener7());

			lay8_1_1.setOnTouchListener(new myTouchListener8());
			lay8_1_2.setOnTouchListener(new myTouchListener8());
			lay8_1_3.setOnTouchListener(new myTouchListener8());
			lay8_2_1.setOnTouchListener(new myTouchListener8());
			lay8_2_2.setOnTouchListener(new myTouchListener8());
			lay8_2_3.setOnTouchListener(new myTouchListener8());
			lay8_3_1.setOnTouchListener(new myTouchListener8());
			lay8_3_2.setOnTouchListener(new myTouchListener8());
			lay8_3_3.setOnTouchListener(new myTouchListener8());

			lay9_1_1.setOnTouchListener(new myTouchListener9());
			lay9_1_2.setOnTouchListener(new myTouchListener9());
			lay9_1_3.setOnTouchListener(new myTouchListener9());
			lay9_2_1.setOnTouchListener(new myTouchListener9());
			lay9_2_2.setOnTouchListener(new myTouchListener9());
			lay9_2_3.setOnTouchListener(new myTouchListener9());
			lay9_3_1.setOnTouchListener(new myTouchListener9());
			lay9_3_2.setOnTouchListener(new myTouchListener9());
			lay9_3_3.setOnTouchListener(new myTouchListener9());

			// A cell joins the trace when the drag passes over its _2_2 sub-cell; cells 2 and 5
			// have one too, so they can be crossed mid-trace.
			lay1_2_2.setOnDragListener(new myDragListener());
			lay2_2_2.setOnDragListener(new myDragListener());
			lay3_2_2.setOnDragListener(new myDragListener());
			lay4_2_2.setOnDragListener(new myDragListener());
			lay5_2_2.setOnDragListener(new myDragListener());
			lay6_2_2.setOnDragListener(new myDragListener());
			lay7_2_2.setOnDragListener(new myDragListener());
			lay8_2_2.setOnDragListener(new myDragListener());
			lay9_2_2.setOnDragListener(new myDragListener());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run before changeVideoParams, which writes to textPattern; any failed lookup stops the
	 * rest of this block.
	 */
	private void prepareLayoutsAndButtons(View view) {
		try {
			btnLater = (Button) view.findViewById(R.id.btnLater);

			laySplash = (LinearLayout) view.findViewById(R.id.splash);
			animSplash = AnimationUtils.loadAnimation(getActivity(),
					R.anim.fadeout);

			animSplash.setFillAfter(true);

			layLevelComplete = (LinearLayout) view
					.findViewById(R.id.layLevelComplete);
			animBubble = AnimationUtils.loadAnimation(getActivity(),
					R.anim.fadeout);
			animBubble.setFillAfter(true);
			layBubble = (LinearLayout) view.findViewById(R.id.layBubble);
			layBubble.setAlpha(1);
			layBubble.setAnimation(animBubble);
			txtCount = (TextView) view.findViewById(R.id.txtCount);
			txtPointsEarned = (TextView) view.findViewById(R.id.txtPointsEarned);

			layNoPoints = (LinearLayout) view.findViewById(R.id.layNoPoints);
			layYesPoints = (LinearLayout) view.findViewById(R.id.layYesPoints);

			faceMovie = R.raw.wi_vanesapokebelly_v1;
			bellyMovie = R.raw.wi_vanesabellyslide_v1;
			shakeMovie = R.raw.wi_vanesaearthquake_v1;
			helpMovie = R.raw.help_main;

			// Played in turn by changeNextLoopVideo.
			loopMovies = new int[] { R.raw.wl_vanesablinksh_v1,
					R.raw.wp_vanesawaves_v1,
					R.raw.wl_vanesaneckstretch_v1,R.raw.wl_vanesasockcheck_v1 };

			textPattern = (TextView) view.findViewById(R.id.textPattern);
			// Shows the field's default target until changeVideoParams replaces it.
			textPattern.setText(patternToDraw);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads R.raw.main and sets two listeners that choose the clip after each one ends and decide
	 * when canPlay turns back on.
	 */
	private void prepareVideoView(View view) {
		try {
			videoView = (MyVideoView) view.findViewById(R.id.videoView);
			videoView.setVideoURI(Uri.parse("android.resource://"
					+ getActivity().getPackageName() + "/" + R.raw.main));
			videoView.requestFocus();
			videoView
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							try {
								// Detaches the surface, resets the player and reattaches the same
								// surface before a new URI is set.
								mp.setDisplay(null);
								mp.reset();
								mp.setDisplay(((SurfaceView) view
										.findViewById(R.id.videoView))
										.getHolder());
							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								System.gc();

								// canPlay false means a matched exercise clip just ended; the idle
								// eye clip follows, smiling or normal by videoView.smiling, and
								// basePosePlay lets onPrepared turn input back on.
								if (!canPlay) {
									try {
										videoView.stopPlayback();
									} catch (Exception e) {
										e.printStackTrace();
									}

									if (videoView.smiling) {
										videoView
												.setVideoURI(Uri.parse("android.resource://"
														+ getActivity()
																.getPackageName()
														+ "/"
														+ R.raw.main_eye_smile));
									} else {
										videoView
												.setVideoURI(Uri.parse("android.resource://"
														+ getActivity()
																.getPackageName()
														+ "/"
														+ R.raw.main_eye_normal));
									}

									videoView.requestFocus();
									videoView.start();
									basePosePlay = true;

								} else if (basePosePlayAfter) {
									// A reaction or loop clip ended; the flag is cleared first so
									// only one eye clip follows.
									basePosePlayAfter = false;
									try {
										videoView.stopPlayback();
									} catch (Exception e) {
										e.printStackTrace();
									}
									if (videoView.smiling) {
										videoView
												.setVideoURI(Uri.parse("android.resource://"
														+ getActivity()
																.getPackageName()
														+ "/"
														+ R.raw.main_eye_smile));
									} else {
										videoView
												.setVideoURI(Uri.parse("android.resource://"
														+ getActivity()
																.getPackageName()
														+ "/"
														+ R.raw.main_eye_normal));
									}
									videoView.requestFocus();
									videoView.start();

								}
								// Input is turned back on after every completion, also when the
								// branches above throw.
								canPlay = true;
							} catch (Exception e) {
								canPlay = true;
								e.printStackTrace();
							}
						}
					});
			videoView
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						// Checks currentMovie, the active exercise clip, not the clip just
						// prepared: canPlay goes true when it is the face or belly clip, when an
						// idle clip was flagged, or when it equals a loop clip; otherwise canPlay
						// keeps its value until completion.
						public void onPrepared(MediaPlayer mediaPlayer) {
							try {
								if (currentMovie == faceMovie
										|| currentMovie == bellyMovie
										|| basePosePlay) {
									basePosePlay = false;
									canPlay = true;
								} else {
									for (int i = 0; i < loopMovies.length; i++) {
										if (currentMovie == loopMovies[i]) {
											canPlay = true;
											break;
										}
									}
								}
							} catch (Exception e) {
								canPlay = true;
								e.printStackTrace();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole raw resource one byte at a time into a buffer that starts at 50 bytes and
	 * grows, then decodes it with the platform default charset; any failure returns "", which the
	 * caller's parser then rejects.
	 */
	private String readFromFileSequence() {
		String ret = "";

		try {
			InputStream inputStream = getResources().openRawResource(
					R.raw.warmupsequence);

			BufferedInputStream bis = new BufferedInputStream(inputStream);
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			try {
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Closing the buffered stream also closes the resource stream it wraps.
			bis.close();

			byte[] myData = baf.toByteArray();
			ret = new String(myData);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		return ret;
	}

	// ------------------ BINDING
	class myDragListener implements View.OnDragListener {
		/**
		 * Builds pattern during one drag: the start seeds it with the pressed cell, entering a
		 * cell checks the next step, leaving a cell appends its digit and a drop appends and
		 * checks the whole trace. Returning true to ACTION_DRAG_STARTED is what keeps each view
		 * receiving the later events of the drag.
		 */
		@Override
		public boolean onDrag(View v, DragEvent event) {
			if (canDraw) {
				try {
					switch (event.getAction()) {
					case DragEvent.ACTION_DRAG_STARTED:
						// All nine drag views get this event; each sets pattern to the same
						// pressed digit, e.g. "1".
						pattern = currentSimbol;
						break;
					// The drop ends the trace: the cell under the finger is appended and the full
					// string checked.
					case DragEvent.ACTION_DROP:
						addToPatternAndCheck(true);
						break;
					case DragEvent.ACTION_DRAG_ENTERED:
						LinearLayout view = (LinearLayout) v;
						switch (view.getId()) {
						case R.id.lay1_2_2:
							// Skipped when the drag re-enters the current cell, so lingering on
							// the start cell adds nothing.
							if (!currentSimbol.equals("1"))
								checkIfShouldDrawCircle(lay1, "1", animFade1,
										true);
							break;
						case R.id.lay2_2_2:
							if (!currentSimbol.equals("2"))
								checkIfShouldDrawCircle(lay2, "2", animFade2,
										true);
							break;
						case R.id.lay3_2_2:
							if (!currentSimbol.equals("3"))
								checkIfShouldDrawCircle(lay3, "3", animFade3,
										true);
							break;
						case R.id.lay4_2_2:
							if (!currentSimbol.equals("4"))
								checkIfShouldDrawCircle(lay4, "4", animFade4,
										true);
							break;
						case R.id.lay5_2_2:
							if (!currentSimbol.equals("5"))
								checkIfShouldDrawCircle(lay5, "5", animFade5,
										true);
							break;
						case R.id.lay6_2_2:
							if (!currentSimbol.equals("6"))
								checkIfShouldDrawCircle(lay6, "6", animFade6,
										true);
							break;
						case R.id.lay7_2_2:
							if (!currentSimbol.equals("7"))
								checkIfShouldDrawCircle(lay7, "7", animFade7,
										true);
							break;
						case R.id.lay8_2_2:
							if (!currentSimbol.equals("8"))
								checkIfShouldDrawCircle(lay8, "8", animFade8,
										true);
							break;
						case R.id.lay9_2_2:
							if (!currentSimbol.equals("9"))
								checkIfShouldDrawCircle(lay9, "9", animFade9,
										true);
							break;
						}
						break;
					case DragEvent.ACTION_DRAG_EXITED:
						// Leaving a cell commits its digit to pattern without ending the trace.
						addToPatternAndCheck(false);
						break;
					case DragEvent.ACTION_DRAG_ENDED:
						// Hides every circle whether the trace scored or not.
						makeCircleAnimationInvisible();
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			return true;
		}
	}

	/**
	 * A press on cell 1 makes it the first symbol, shows its circle if the target starts with 1,
	 * and starts a drag carrying the touched view; other actions are not consumed.
	 */
	private final class myTouchListener1 implements View.OnTouchListener {
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				checkIfShouldDrawCircle(lay1, "1", animFade1, false);
				initToDrag(view);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * A press on cell 2 logs a head touch and plays the face clip; basePosePlayAfter makes the
	 * idle eye clip follow. No drag starts, so a trace cannot begin on this cell.
	 */
	private final class myTouchListener2 implements View.OnTouchListener {
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				try {
					JSONObject props = new JSONObject();
					props.put("type", "head");
					mMixpanel.track("touch", props);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					babePoked = true;
					basePosePlayAfter = true;
					videoView.setVideoURI(Uri.parse("android.resource://"
							+ getActivity().getPackageName() + "/" + faceMovie));
					videoView.start();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Cells 3, 4, 6, 7, 8 and 9 follow the cell 1 listener with their own digit and overlay.
	 */
	private final class myTouchListener3 implements View.OnTouchListener {
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				checkIfShouldDrawCircle(lay3, "3", animFade3, false);
				initToDrag(view);
				return true;
			} else {
				return false;
			}

		}
	}

	private final class myTouchListener4 implements View.OnTouchListener {
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				checkIfShouldDrawCircle(lay4, "4", animFade4, false);
				initToDrag(view);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Same as cell 2 but logs a belly touch and plays the belly clip.
	 */
	private final class myTouchListener5 implements View.OnTouchListener {
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

				try {
					JSONObject props = new JSONObject();
					props.put("type", "belly");
					mMixpanel.track("touch", props);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					babePoked = true;
					basePosePlayAfter = true;
					videoView.setVideoURI(Uri.parse("android.resource://"
							+ getActivity().getPackageName() + "/"
							+ bellyMovie));
					videoView.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			} else {
				return false;
			}
		}
	}

	private final class myTouchListener6 implements View.OnTouchListener {
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				checkIfShouldDrawCircle(lay6, "6", animFade6, false);
				initToDrag(view);
				return true;
			} else {
				return false;
			}
		}
	}

	private final class myTouchListener7 implements View.OnTouchListener {
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				checkIfShouldDrawCircle(lay7, "7", animFade7, false);
				initToDrag(view);
				return true;
			} else {
				return false;
			}
		}
	}

	private final class myTouchListener8 implements View.OnTouchListener {
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				checkIfShouldDrawCircle(lay8, "8", animFade8, false);
				initToDrag(view);
				return true;
			} else {
				return false;
			}
		}
	}

	private final class myTouchListener9 implements View.OnTouchListener {
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				checkIfShouldDrawCircle(lay9, "9", animFade9, false);
				initToDrag(view);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Starts a system drag with an empty clip and the view's image as shadow; the drag listeners
	 * take all trace state from fields, not from the clip.
	 */
	private void initToDrag(View view) {
		ClipData data = ClipData.newPlainText("", "");
		View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
		view.startDrag(data, shadowBuilder, view, 0);
	}

	/**
	 * Appends currentSimbol unless pattern already ends with it, so leaving and then dropping on
	 * the same cell adds its digit once: with pattern "12" and currentSimbol "2" nothing is added.
	 * An end clears currentSimbol before the check.
	 */
	public void addToPatternAndCheck(boolean end) {
		try {
			if (pattern.length() == 0 || !pattern.endsWith(currentSimbol)) {
				pattern += currentSimbol;
			}
			if (end) {
				currentSimbol = "";
			}
			checkIfPatternMatch(pattern, end);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decides whether a cell continues the trace. On a press the cell must be the target's first
	 * digit, else the trace is cleared. On a drag entry, pattern plus the new digit must be a
	 * prefix of patternToDraw: with target "1256" and pattern "12", entering 5 gives "125" and a
	 * circle, while entering 3 gives "123", a wrong circle and a reset. Level 2 hides correct
	 * circles but still shows wrong ones.
	 */
	public void checkIfShouldDrawCircle(LinearLayout lay, String simbol,
			Animation animFade, boolean drag) {
		try {
			if (!drag) {
				currentSimbol = simbol;
				if (patternToDraw.startsWith(currentSimbol)) {
					if (level != 2)
						showCircle(lay, animFade, true);
				} else {
					currentSimbol = "";
					pattern = "";
				}
			} else {
				currentSimbol = simbol;
				int patternSize = (pattern + currentSimbol).length();
				if (patternToDraw.startsWith(pattern + currentSimbol)) {
					if (level != 2)
						showCircle(lay, animFade, true);
				} else if (patternSize == 2 && pattern.equals(currentSimbol)) {
					// Re-entering the start cell, e.g. pattern "1" and cell 1 again giving "11",
					// shows the circle and keeps the trace; currentSimbol is cleared so the exit
					// adds no digit.
					if (level != 2)
						showCircle(lay, animFade, true);
					currentSimbol = "";
				} else {
					// A wrong first step, size 1 after a reset, shows nothing; later wrong steps
					// flash the wrong circle.
					if (patternSize > 1)
						showCircle(lay, animFade, false);
					currentSimbol = "";
					pattern = "";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used on drag end, on a match, on a failed drop and when a wrong circle's fade ends.
	 */
	private void makeCircleAnimationInvisible() {
		lay1.setAlpha(0);
		lay2.setAlpha(0);
		lay3.setAlpha(0);
		lay4.setAlpha(0);
		lay5.setAlpha(0);
		lay6.setAlpha(0);
		lay7.setAlpha(0);
		lay8.setAlpha(0);
		lay9.setAlpha(0);
	}

	/**
	 * Sets the overlay's drawable and restarts its fade. Each Animation is shared by its cell, so
	 * a listener is always set: the correct case installs an empty one so an earlier wrong-circle
	 * listener no longer hides all overlays when this fade ends.
	 */
	private void showCircle(LinearLayout lay, Animation animFade,
			boolean correct) {
		if (correct) {
			lay.setBackgroundResource(R.drawable.circle);
			animFade.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}
			});

		} else {
			lay.setBackgroundResource(R.drawable.circle_wrong);
			animFade.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationEnd(Animation anim) {
					makeCircleAnimationInvisible();
				}

				public void onAnimationRepeat(Animation animation) {
				}
			});
		}

		lay.setAlpha(1);
		lay.startAnimation(animFade);
	}

	/**
	 * Shows target and progress in textPattern, e.g. "1256 : 12". An exact match scores whether or
	 * not the drag ended, so it can fire on the exit from the last cell; a non-match is only
	 * penalised at the drop.
	 */
	public void checkIfPatternMatch(String patternToCompare, boolean end) {
		try {
			textPattern.setText(patternToDraw + " : " + pattern);

			if (canDraw && patternToCompare.equals(patternToDraw)) {
				layBubble.setAlpha(1);
				
				// Shows this repeat's points and number, e.g. "+1" and "2/3" when
				// currentMovieCount is 1 of 3; read before changeVideo advances the count.
				txtPointsEarned.setText("+"+currentPoints[currentMovieCount]);
				txtPointsEarned.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "Bariol_Bold.otf"));
				
				txtCount.setText((currentMovieCount + 1) + "/" + maxMovieCount);
				txtCount.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "Bariol_Bold.otf"));
				layBubble.startAnimation(animBubble);
				// Blocks shakes and loop clips until the exercise clip completes; clearing pattern
				// makes later drag events start a new string.
				canPlay = false;
				pattern = "";
				changeVideo();
				makeCircleAnimationInvisible();
			} else if (end && canDraw && !patternToCompare.equals(patternToDraw)) {
				makeCircleAnimationInvisible();
				updateTrainingPoints(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays the active exercise clip, records its points, then counts the repeat and lets
	 * changeNextVideoParams move on once repeatCount is reached.
	 */
	public void changeVideo() {
		try {
			videoView.setVideoURI(Uri.parse("android.resource://"
					+ getActivity().getPackageName() + "/" + currentMovie));
			videoView.start();

			updateTrainingPoints(true);

			currentMovieCount++;
			changeNextVideoParams();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays a point sound and records points on a new thread, then refreshes the bar on the UI
	 * thread. A success adds the repeat's points; a failure at level 0 is silent and free, at
	 * level 1 past entry 0 it deducts and restarts level 1, and at level 2 it deducts more and
	 * drops back to level 1.
	 */
	private void updateTrainingPoints(final boolean add) {
		try {
			// Read now: changeVideo moves currentMovieCount on before the thread runs.
			final int thisPoints = currentPoints[currentMovieCount];
			Runnable runnable = new Runnable() {
				public void run() {
					// The previous sound's player is released before a new one is made.
					if (mGameSounds != null) {
						mGameSounds.release();
					}
					if (add) {
						mGameSounds = MediaPlayer.create(getActivity(),
								R.raw.plus_point_v1);
						mGameSounds.setLooping(false);
						mGameSounds.start();
					} else {
						if (level > 0) {
							mGameSounds = MediaPlayer.create(getActivity(),
									R.raw.minus_point_v1);
							mGameSounds.setLooping(false);
							mGameSounds.start();
						}
					}

					if (add) {						
						diData.serverSetTrainingPoints(thisPoints, false);
					} else {
						// The penalty counts repeats done at this level, as the index is one
						// ahead: with currentSequenceIndex 3, maxMovieCount 3 and
						// currentMovieCount 2, entries 0 and 1 are done and it is -(2*3 + 2) = -8.
						if (level == 1 && currentSequenceIndex >1) {
							diData
									.serverSetTrainingPoints(
											-(((currentSequenceIndex-1) * maxMovieCount) + (currentMovieCount * 1)),
											false);

							// The reset runs on the UI thread, which reads and writes the same
							// fields and the pattern text.
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
							try {
								// Restarts at entry 0 of level 1 with the same loading steps as
								// changeVideoParams, except the level.
								level = 1;
								currentSequenceIndex = 0;
								currentMovieCount = 0;
								maxMovieCount = warmupsequence
										.getJSONArray("clipSequence")
										.getJSONObject(currentSequenceIndex)
										.getInt("repeatCount");
								currentMovie = getResourceFromName(warmupsequence
										.getJSONArray("clipSequence")
										.getJSONObject(currentSequenceIndex)
										.getString("clipName"));
								patternToDraw = warmupsequence
										.getJSONArray("clipSequence")
										.getJSONObject(currentSequenceIndex)
										.getString("gesture");

								currentPoints = new int[maxMovieCount];

								for (int i = maxMovieCount - 1; i >= 0; i--) {
									currentPoints[i] = 1;
								}

								textPattern.setText(patternToDraw + " : "
										+ pattern);

								currentSequenceIndex = (currentSequenceIndex + 1) % 10;

							} catch (JSONException e) {
								e.printStackTrace();
							}
								}
							});

						} else if (level == 2) {
							// Adds maxMovieCount * 10 to the level 1 penalty: the same numbers
							// give -(6 + 2 + 30) = -38.
							diData
									.serverSetTrainingPoints(
											-((((currentSequenceIndex-1) * maxMovieCount) + (currentMovieCount * 1) + (maxMovieCount * 10))),
											false);

							getActivity().runOnUiThread(new Runnable() {
								public void run() {
							try {
								// A failure at level 2 also restarts at entry 0 of level 1, not of
								// level 2.
								level = 1;
								currentSequenceIndex = 0;
								currentMovieCount = 0;
								maxMovieCount = warmupsequence
										.getJSONArray("clipSequence")
										.getJSONObject(currentSequenceIndex)
										.getInt("repeatCount");
								currentMovie = getResourceFromName(warmupsequence
										.getJSONArray("clipSequence")
										.getJSONObject(currentSequenceIndex)
										.getString("clipName"));
								patternToDraw = warmupsequence
										.getJSONArray("clipSequence")
										.getJSONObject(currentSequenceIndex)
										.getString("gesture");

								currentPoints = new int[maxMovieCount];

								for (int i = maxMovieCount - 1; i >= 0; i--) {
									currentPoints[i] = 1;
								}

								textPattern.setText(patternToDraw + " : "+pattern);

								currentSequenceIndex = (currentSequenceIndex + 1) % 10;

							} catch (JSONException e) {
								e.printStackTrace();
							}
								}
							});
						}
					}					

					// Redraws the bar from the stored total once the server call above has
					// returned on this thread.
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							//Update points UI
							preparePoints(diData.preferencesGetTrainingPoints());
						}
					});
				}
			};
			// A new thread per call; only add and thisPoints are fixed at call time, the other
			// fields are read when run() executes.
			new Thread(runnable).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets to level 0 and loads entry 0 of clipSequence: its repeatCount, its clip through
	 * getResourceFromName and its gesture. Each entry needs these three keys; a missing one throws
	 * JSONException and leaves the fields set so far.
	 */
	public void changeVideoParams() {
		try {

			diData.preferencesGetTrainingPoints();
			level = 0;
			currentSequenceIndex = 0;
			currentMovieCount = 0;
			maxMovieCount = warmupsequence.getJSONArray("clipSequence")
					.getJSONObject(currentSequenceIndex).getInt("repeatCount");
			currentMovie = getResourceFromName(warmupsequence
					.getJSONArray("clipSequence")
					.getJSONObject(currentSequenceIndex).getString("clipName"));
			patternToDraw = warmupsequence.getJSONArray("clipSequence")
					.getJSONObject(currentSequenceIndex).getString("gesture");

			currentPoints = new int[maxMovieCount];

			// Every repeat of the entry is worth 1 point.
			for (int i = maxMovieCount - 1; i >= 0; i--) {
				currentPoints[i] = 1;
			}
			
			textPattern.setText(patternToDraw + " : "+pattern);

			// The index now points at entry 1, ready for changeNextVideoParams; wrapping at 10
			// reads the sequence as ten entries.
			currentSequenceIndex = (currentSequenceIndex + 1) % 10;

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing until the active entry has been repeated repeatCount times; then it logs the
	 * finished entry, loads the entry at currentSequenceIndex and advances the index. Reloading
	 * entry 0 means all ten entries were done, so level rises, wrapping from 2 to 0, and the
	 * level-complete overlay fades.
	 */
	public void changeNextVideoParams() {
		try {

			if (currentMovieCount >= maxMovieCount) {

				try {
					// Index 0 means entry 9 just finished, since the index runs one ahead, so
					// level 1 logs "level19"; otherwise level 1 with index 4 logs "level13" for
					// entry 3.
					if (currentSequenceIndex == 0) {
						try {
							JSONObject props = new JSONObject();
							props.put("type", (level) * 10 + 9 + " completed");
							mMixpanel.track(
									"level" + ((level) * 10 + 9), props);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							JSONObject props = new JSONObject();
							props.put("type", (level) * 10
									+ (currentSequenceIndex - 1)
									+ " completed");
							mMixpanel.track(
									"level"
											+ ((level) * 10 + (currentSequenceIndex - 1)),
									props);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				currentMovieCount = 0;
				maxMovieCount = warmupsequence.getJSONArray("clipSequence")
						.getJSONObject(currentSequenceIndex)
						.getInt("repeatCount");
				currentMovie = getResourceFromName(warmupsequence
						.getJSONArray("clipSequence")
						.getJSONObject(currentSequenceIndex)
						.getString("clipName"));
				patternToDraw = warmupsequence.getJSONArray("clipSequence")
						.getJSONObject(currentSequenceIndex)
						.getString("gesture");

				currentPoints = new int[maxMovieCount];

				for (int i = maxMovieCount - 1; i >= 0; i--) {
					currentPoints[i] = 1;
				}

				textPattern.setText(patternToDraw + " : " + pattern);

				// Index 0 here means entry 0 was just reloaded after entry 9; level goes 0, 1, 2
				// and back to 0.
				if (currentSequenceIndex == 0) {
					level = (level + 1) % 3;
					layLevelComplete.setVisibility(View.VISIBLE);
					layLevelComplete.setAnimation(animSplash);
					layLevelComplete.startAnimation(animSplash);
				}

				currentSequenceIndex = (currentSequenceIndex + 1) % 10;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays the next loop clip in turn unless an exercise clip is running; with four loop clips
	 * loopCount goes 0, 1, 2, 3, 0. basePosePlayAfter makes the idle eye clip follow it.
	 */
	public void changeNextLoopVideo() {
		if (canPlay) {
			try {
				basePosePlayAfter = true;
				videoView.setVideoURI(Uri.parse("android.resource://"
						+ getActivity().getPackageName() + "/"
						+ loopMovies[loopCount]));
				videoView.start();
				loopCount++;
				loopCount = loopCount % loopMovies.length;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps a clipName from the JSON to a raw id by building the full resource name, lowercased,
	 * and comparing it with getResourceName of each known clip, which has the form
	 * package:type/entry. An unknown name keeps the id res starts with.
	 */
	private int getResourceFromName(String movieName) {
		int res = R.raw.we_vanesaballbumkick_v1;
		String resourceName = "com.cybefen.hotkicksapp:raw/"
				+ movieName.toLowerCase();

		if (resourceName
				.equals(getResources().getResourceName(
						R.raw.we_vanesaballbumkick_v1))) {
			res = R.raw.we_vanesaballbumkick_v1;
		} else if (resourceName
				.equals(getResources().getResourceName(
						R.raw.we_vanesastretchthigh_v1))) {
			res = R.raw.we_vanesastretchthigh_v1;
		} else if (resourceName
				.equals(getResources().getResourceName(
						R.raw.we_vanesastretchleg_v1))) {
			res = R.raw.we_vanesastretchleg_v1;
		} else if (resourceName.equals(getResources().getResourceName(
				R.raw.we_vanesaballkickscreen_v1))) {
			res = R.raw.we_vanesaballkickscreen_v1;
		} else if (resourceName.equals(getResources().getResourceName(
				R.raw.we_vanesaballkneekicks_v1))) {
			res = R.raw.we_vanesaballkneekicks_v1;
		} else if (resourceName
				.equals(getResources()
						.getResourceName(R.raw.we_vanesabumkicks_v1))) {
			res = R.raw.we_vanesabumkicks_v1;
		} else if (resourceName.equals(getResources().getResourceName(
				R.raw.we_vanesaskipping_v1))) {
			res = R.raw.we_vanesaskipping_v1;
		} else if (resourceName.equals(getResources().getResourceName(
				R.raw.we_vanesastretchchest_v1))) {
			res = R.raw.we_vanesastretchchest_v1;
		} else if (resourceName.equals(getResources().getResourceName(
				R.raw.we_vanesastretchhipsback_v1))) {
			res = R.raw.we_vanesastretchhipsback_v1;
		} else if (resourceName.equals(getResources().getResourceName(
				R.raw.we_vanesastretchhipsfront_v1))) {
			res = R.raw.we_vanesastretchhipsfront_v1;
		}

		return res;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Each return to the screen re-registers shake detection, stores the activity and plays one
	 * loop clip.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try {
			// Shake detection runs only while the screen is shown; onPause stops it.
			mSensorManager.registerListener(mSensorListener, mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
			mainActivity = getActivity();
			changeNextLoopVideo();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		// mSensorManager is set in onCreateView, which runs before the first pause.
		mSensorManager.unregisterListener(mSensorListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Releases the point sound player if one was made.
			if (mGameSounds != null)
				mGameSounds.release();
			// The splash fade must not run once the screen is gone.
			timerForSplash.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
