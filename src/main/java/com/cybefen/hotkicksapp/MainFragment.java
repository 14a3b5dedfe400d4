/*
 * Runs a swipe-gesture training screen. A press on a 3x3 grid of touch areas starts a system drag,
 * and each area the drag enters adds its digit to a pattern string. A pattern equal to the target
 * gesture plays the current exercise clip, awards points through DataInterface and steps through a
 * clip sequence parsed from a raw JSON resource. One video view shows exercise, idle, touch and
 * shake clips, and its completion and prepared listeners use the canPlay, basePosePlay and
 * basePosePlayAfter flags to return to a base pose. Sign-in runs as a device-id single player or
 * through a Facebook session; both paths make their server calls on plain background threads and
 * post view changes back with runOnUiThread. onCreateView must run before the other entry points,
 * because it parses the sequence and finds every view and sensor they use.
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
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment {
	
	private static final String TAG = "MainFragment";
    private UiLifecycleHelper uiHelper;
    private View view;
    
    /**
     * Set when the active Facebook session's access token differs from the stored one; both login
     * paths use it to decide whether to register again with the server and refresh the stored
     * user.
     */
    private boolean newFacebookToken = false;
    /**
     * Profile values gathered from the Graph "me" request and the device locale on the callback
     * thread, then sent by a background thread through serverUpdateUser; they stay empty or 0
     * until a user has been received.
     */
    private String fbName ="";
	private String fbAvatar ="";
	private String fbCountryName ="";
	private String fbCountryCode ="";
	private int fbTimezone = 0;
	
	public LoginButton authButton;
	public Button btnLater;
	LinearLayout layBubble;
	LinearLayout layNoPoints;
	LinearLayout layYesPoints;
    public TextView btnInboxText;
    TextView txtCount;
    TextView txtPointsEarned;
	public DataInterface diData; 
	public MyVideoView videoView;
	
    
    /**
     * Built anew on each opened session state and started only from the "me" request callback once
     * a user is returned, so it sends the fbName and fbAvatar of that request.
     */
    Runnable runnableLoginFB;
	
    MixpanelAPI mMixpanel;
    View.OnTouchListener mOnTouchListener;
    private Rect rect;
    
	/**
	 * While false, drag events are ignored and no pattern can match; it starts true.
	 */
	private boolean canDraw = true;
	/**
	 * Cleared when a gesture matches so the shake sensor and the idle loop don't replace the clip
	 * that rewards the gesture; the video listeners set it back to true.
	 */
	public boolean canPlay = true;
	public boolean canComunicate = true;
	/**
	 * Index of the next idle clip in loopMovies, kept inside the array by wrapping modulo its
	 * length.
	 */
	private int loopCount = 0;
	/**
	 * Raw resource ids of the touch, shake and help clips; set in prepareLayoutsAndButtons and 0
	 * until then.
	 */
	private int faceMovie = 0;
	private int bellyMovie = 0;
	private int shakeMovie = 0;
	private int helpMovie = 0;
	/**
	 * Marks that the clip now preparing is the base pose started after a reward clip; onPrepared
	 * clears it and re-enables canPlay.
	 */
	private boolean basePosePlay = false;
	/**
	 * Asks the completion listener to start the base pose after the current clip when canPlay is
	 * still true; the touch, shake and idle clips set it.
	 */
	private boolean basePosePlayAfter = false;
	/**
	 * Set by a press on area 2 or 5; when the bar holds no points it decides whether the kick
	 * button is drawn fully opaque or at half alpha.
	 */
	public boolean babePoked = false;
	
	private int points = 0;
	/**
	 * Digits of the areas visited in the current drag, in order, with no digit repeated back to
	 * back; for example "125" after passing areas 1, 2 and 5.
	 */
	private String pattern = "";
	/**
	 * Digit of the area most recently pressed or entered; "" after a reset or a drop.
	 */
	private String currentSimbol = "";
	/**
	 * Difficulty 0, 1 or 2. It colours the points bar, mutes the failure sound at 0, hides success
	 * circles at 2 and selects the penalty in updateTrainingPoints.
	 */
	private int level = 0;
	/**
	 * Index of the next "clipSequence" entry to load, not of the one playing; every advance wraps
	 * modulo 10, so only entries 0 to 9 are read.
	 */
	private int currentSequenceIndex = 0;
	/**
	 * Points awarded for each repetition of the current clip, indexed by currentMovieCount; each
	 * loader fills it with maxMovieCount ones.
	 */
	private int[] currentPoints = null;
	/**
	 * Starting values that changeVideoParams replaces from the sequence during onCreateView.
	 */
	private int currentMovie = R.raw.we_vanesabumkicks_v1;
	/**
	 * currentMovieCount counts finished repetitions of the current clip, and maxMovieCount is the
	 * number the entry's repeatCount asks for.
	 */
	private int currentMovieCount = 3;
	private int maxMovieCount = 3;
	/**
	 * Target gesture as area digits in drawing order; "1256" means start on area 1 and drag
	 * through 2 and 5 to 6.
	 */
	private String patternToDraw = "1256";
	
	private int[] loopMovies;
	
	/**
	 * Parsed sequence. Each read expects an array "clipSequence" whose objects hold "repeatCount",
	 * "clipName" and "gesture".
	 */
	JSONObject warmupsequence;
	
	LinearLayout laySwipe;
	
    /**
     * The nine touch targets that take presses and drag events; lay1 to lay9 below are the
     * feedback circles drawn over them, paired by digit.
     */
    LinearLayout lay1_2_2;
	LinearLayout lay2_2_2;
	LinearLayout lay3_2_2;
	LinearLayout lay4_2_2;
	LinearLayout lay5_2_2;
	LinearLayout lay6_2_2;
	LinearLayout lay7_2_2;
	LinearLayout lay8_2_2;
	LinearLayout lay9_2_2;
	
	LinearLayout lay1;
	LinearLayout lay2;
	LinearLayout lay3;
	LinearLayout lay4;
	LinearLayout lay5;
	LinearLayout lay6;
	LinearLayout lay7;
	LinearLayout lay8;
	LinearLayout lay9;
	
	/**
	 * One Animation per circle, so circles fade independently and a listener set on one does not
	 * affect the others.
	 */
	private Animation animFade1;
	private Animation animFade2;
	private Animation animFade3;
	private Animation animFade4;
	private Animation animFade5;
	private Animation animFade6;
	private Animation animFade7;
	private Animation animFade8;
	private Animation animFade9;
	public LinearLayout laySplash;
	private Animation animSplash;
	/**
	 * Fires once, one second after creation, to fade the splash; onDestroy cancels it.
	 */
	private Timer timerForSplash;
	
	Activity mainActivity;
	
	
	/**
	 * Counts written by the setInboxButton thread and read by the runnable it posts to the UI
	 * thread.
	 */
	public int hasChallenge = 0;
	public int hasReplay = 0;	
	public RelativeLayout btnInbox;
	
	
	/**
	 * mAccel is the filtered change in acceleration magnitude; a value beyond fShakeDelta, in
	 * m/s², counts as a shake.
	 */
	private float mAccel;
    private float mAccelCurrent;
    private float mAccelLast;
    private SensorManager mSensorManager;
    private float fShakeDelta = 6;
    private final SensorEventListener mSensorListener = new SensorEventListener()
    {
	    public void onSensorChanged(SensorEvent se)
	    {
	    	try { 
		      float x = se.values[0];
		      float y = se.values[1];
		      float z = se.values[2];
		      
		      mAccelLast = mAccelCurrent;
		      // Magnitude of the acceleration vector including gravity, about 9.81 when the device
		      // lies still.
		      mAccelCurrent = (float) Math.sqrt((double) (x*x + y*y + z*z));
		      float delta = mAccelCurrent - mAccelLast;
		      mAccel = mAccel * 0.9f + delta; // perform low-cut filter
		      // Worked example: from rest (mAccel 0, magnitude 9.81) a jump to 17.81 gives delta 8
		      // and mAccel 8, above 6. If the magnitude then holds, mAccel decays to 7.2, 6.48 and
		      // 5.83, so the shake clip is started on three samples in a row while canPlay is
		      // true.
		      if (Math.abs(mAccel) > fShakeDelta && canPlay) 
		      {
		    	  // On completion the base pose follows the shake clip.
		    	  basePosePlayAfter = true;
		    	  // Builds an android.resource URI from the package name and the integer raw id,
		    	  // the form every clip change in this class uses.
		    	  videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/"+ shakeMovie));
				  videoView.start();
		      }
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }

	    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };
	
    
    
	/**
	 * Builds the screen in a fixed order. The DataInterface and the parsed sequence come before
	 * any call that reads them, views are found before the gesture engine and points bar use them,
	 * and the sensor's starting values are set right after it is registered. Returns the inflated
	 * layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_main, container, false);
		
	   try {
		   // If the analytics client can't be created, mMixpanel stays null; every later track
		   // call sits in its own try block, so that case only skips the event.
		   mMixpanel = MixpanelAPI.getInstance(getActivity().getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
	   } catch (Exception e) {
			e.printStackTrace();
		}

		diData = new DataInterface(getActivity().getApplicationContext());
				
		// Sampled once here; later changes in connectivity don't update it.
		canComunicate = diData.networkAvailable();
		
		// Must run before changeVideoParams at the end of this method, which reads the parsed
		// sequence.
		prepareJsonGestureRules();
		
		
	    authButton = (LoginButton) view.findViewById(R.id.authButton);
	    // Routes the login dialog's result to this fragment's onActivityResult; only the email
	    // read permission is requested.
	    authButton.setFragment(this);
	    authButton.setReadPermissions(Arrays.asList("email"));
	    
	    
	    prepareLayoutsAndButtons(view);
	    
	    
		timerForSplash = new Timer();			
		// A TimerTask runs on the timer's own thread, so the fade is posted to the UI thread; it
		// fires once after 1000 ms.
		timerForSplash.schedule(new TimerTask() {
		  @Override
		  public void run() {
			    getActivity().runOnUiThread(new Runnable() {
			        public void run() {
			          // fade out the splash screen
			            try {
			            	laySplash.setAnimation(animSplash);
			            	laySplash.startAnimation(animSplash);
			            } catch (Exception e) {
					    		e.printStackTrace();
					    }  
			            
			          }
			        
			      });
		  }
		}, 1000);
		
		
		prepareVideoView(view);
		
		videoView.start();
		
		
		prepareGestureEngine (view);
		// Starts with an empty bar; the login paths redraw it with the stored training points once
		// their server calls finish.
		preparePoints(0);
			
		try {
			mSensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
	        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	        mAccel = 0.00f;
	        // Seeding both readings with standard gravity keeps the first sample's delta near
	        // zero, so a device at rest does not count as a shake.
	        mAccelCurrent = SensorManager.GRAVITY_EARTH;
	        mAccelLast = SensorManager.GRAVITY_EARTH;
		} catch (Exception e) {
    		e.printStackTrace();
    	}
		// Loads sequence entry 0 at level 0 and advances currentSequenceIndex to 1.
		changeVideoParams();		
		
		// The expiry check acts only when the stored single-player flag is false, and
		// loginIncognito acts only when it is true.
		checkIfFbTokenExpires();
		loginIncognito(false);
	    
	    return view;
	}
	

	/**
	 * Makes the score-list button visible in every case; no mode is checked here.
	 */
	private void hideFunctionalitiesIfIncognito(View view) {
		
		ImageView btnScoreList = (ImageView) view.findViewById(R.id.btnScoreList);
		btnScoreList.setVisibility(View.VISIBLE);
	}


	//set view after token expires
	public void checkIfFbTokenExpires () {
		// Hides the login button and shows it again only when a Facebook user's stored token
		// expiry, in milliseconds, is earlier than the current UTC time. In that case the session
		// is closed and its cached token cleared, and the stored server token, Facebook token and
		// user are erased. With no active session, a new one is made active and closed at once, so
		// its cached token data is cleared too.
		authButton.setVisibility(View.GONE);
		Time tNow = new Time("UTC");
    	tNow.setToNow();
		
		// Single-player accounts are skipped here; loginIncognito renews their token.
		if (!diData.preferencesGetIfSinglePlayer() && diData.preferencesGetTokenExpireDate() < tNow.toMillis(true)) {
			
			try {
				Session session = Session.getActiveSession();
			    if (session != null) {
			        if (!session.isClosed()) {
			            session.closeAndClearTokenInformation();
			        }
			    } else {
			        session = new Session(getActivity().getApplicationContext());
			        Session.setActiveSession(session);
		
			        session.closeAndClearTokenInformation();
			    }
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			diData.preferencesEraseToken();
			diData.preferencesEraseFbToken();
			diData.preferencesEraseUser();
			authButton.setVisibility(View.VISIBLE);
		}
	}
	
	
	
	/**
	 * Starts a single-player sign-in on a background thread when the stored single-player flag is
	 * set and either forced is true, no token is stored, or the stored token has expired. The
	 * thread asks for a token by the device's Android ID, reads the user, renames it "Me" with the
	 * locale's country and reads it again. Only then does it reset the sequence and points bar on
	 * the UI thread and register for push messages. The Later button is hidden in every case.
	 */
	public void loginIncognito (boolean forced) {
		
		Time tNow = new Time("UTC");
    	tNow.setToNow();
    	
    	// Each branch requires the single-player flag; with forced false, an unexpired stored
    	// token skips the thread.
    	if ((forced && diData.preferencesGetIfSinglePlayer()) || 
    		(diData.preferencesGetIfSinglePlayer() && diData.preferencesGetToken().equals("")) || 
    		(!diData.preferencesGetToken().equals("") && diData.preferencesGetIfSinglePlayer() && diData.preferencesGetTokenExpireDate() < tNow.toMillis(true))) {
    	    	
	    	Runnable runnable = new Runnable() {
	    		
	    		public void run() {
	    			try {
				    	    //get token
	    					String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID); 
	    					diData.serverGetTokenIncognito(android_id);
		    				
		    				//get country
		    				String id = getActivity().getApplicationContext().getResources().getConfiguration().locale.getCountry();
		    				// A Locale with an empty language and only the country code gives the
		    				// country's name in the default locale, for example "DE" becoming
		    				// "Germany" in English.
		    				Locale l = new Locale("", id);
		    				String countryName = l.getDisplayCountry();
		    				
		    				//get country code and set default variables
		    				diData.serverGetUser();
		    				diData.serverUpdateUser("", "Me", countryName, id, "", 0);
		    				// Read again after the update, before the UI step below reads the
		    				// stored training points.
		    				diData.serverGetUser();
		    				
		    				// View changes must run on the UI thread; this thread only makes the
		    				// network calls.
		    				getActivity().runOnUiThread(new Runnable() {
		            	        public void run() {
		                            try {

		                            	//after token change to game mode
		                			    changeVideoParams();
		                			    preparePoints(diData.preferencesGetTrainingPoints());
		                			    
		                            } catch (Exception e) {
		                        		e.printStackTrace();
		                            }
		            	        }
		    				  });
		    				
		    				// gcm
		    				if (((MainActivity) getActivity()).checkPlayServices()) { 
		    					((MainActivity) getActivity()).gcm = GoogleCloudMessaging.getInstance(getActivity());
		    					((MainActivity) getActivity()).registerInBackground();
		    				}
		    			    
	    			} catch (Exception e) {
		    			e.printStackTrace();
		    		}
	    		}
	    		
	    		};//end runnable
	    		
	    	new Thread(runnable).start();
    	} 
    	btnLater.setVisibility(View.GONE);
	}
	
	/**
	 * Colours the filled part of the bar by level and splits the bar's height between its empty
	 * and filled parts with layout weights that add up to 100, so points read as a percentage. For
	 * example, 30 points gives weights 70 and 30 and fills 30% of the bar. The parameter shadows
	 * the points field.
	 */
	public void preparePoints (long points) {
		try {
			// A level outside 0 to 2 keeps the previous colour.
			if (level == 0) { 
				layYesPoints.setBackgroundColor(getActivity().getResources().getColor(android.R.color.holo_green_light)); 
			} else if (level == 1) { 
				layYesPoints.setBackgroundColor(getActivity().getResources().getColor(android.R.color.holo_orange_light));
			} else if (level == 2) {
				layYesPoints.setBackgroundColor(getActivity().getResources().getColor(android.R.color.holo_red_light));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try { 
			// Zero or negative points give an empty bar; the kick button is then fully opaque only
			// after area 2 or 5 was pressed, and at half alpha otherwise.
			if (points <= 0) {
				
				LinearLayout.LayoutParams paramsNO = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, Float.valueOf(100).floatValue());
				layNoPoints.setLayoutParams(paramsNO);
				
				LinearLayout.LayoutParams paramsYES = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, Float.valueOf(0).floatValue());
				layYesPoints.setLayoutParams(paramsYES);
				
				try { 
					if (babePoked) {
						ImageView imgBtn = (ImageView) view.findViewById(R.id.btnKick);
						imgBtn.setAlpha(1f);
					} else {
						ImageView imgBtn = (ImageView) view.findViewById(R.id.btnKick);
						imgBtn.setAlpha(0.5f);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				
				LinearLayout.LayoutParams paramsNO = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, Float.valueOf(100 - points).floatValue());
				layNoPoints.setLayoutParams(paramsNO);
				
				LinearLayout.LayoutParams paramsYES = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, Float.valueOf(points).floatValue());
				layYesPoints.setLayoutParams(paramsYES);

				// In this branch the button is found through the activity rather than the
				// fragment's view, and any positive points make it fully opaque.
				ImageView imgBtn = (ImageView) getActivity().findViewById(R.id.btnKick);
				imgBtn.setAlpha(1f);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * A parse error is printed and leaves warmupsequence null; readFromFileSequence returns "" on
	 * failure, which also ends here because an empty string is not a JSON object.
	 */
	private void prepareJsonGestureRules() {		
		try {
			warmupsequence = new JSONObject(readFromFileSequence());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Loads one fade animation per circle and keeps each at its final frame after it ends; circles
	 * start fully transparent, so nothing shows until showCircle raises their alpha. Each touch
	 * area gets its own touch listener, which knows its digit and circle, and a new drag listener,
	 * which tells the areas apart by view id.
	 */
	private void prepareGestureEngine (View view) {
		//load fade-in / fade-out / effect for animation
	    animFade1 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeinandout1);
	    animFade2 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeinandout2);
	    animFade3 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeinandout3);
	    animFade4 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeinandout4);
	    animFade5 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeinandout5);
	    animFade6 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeinandout6);
	    animFade7 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeinandout7);
	    animFade8 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeinandout8);
	    animFade9 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeinandout9);
	    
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
	
		lay1_2_2 = (LinearLayout) view.findViewById(R.id.lay1_2_2);
		lay2_2_2 = (LinearLayout) view.findViewById(R.id.lay2_2_2);
		lay3_2_2 = (LinearLayout) view.findViewById(R.id.lay3_2_2);
		lay4_2_2 = (LinearLayout) view.findViewById(R.id.lay4_2_2);
		lay5_2_2 = (LinearLayout) view.findViewById(R.id.lay5_2_2);
		lay6_2_2 = (LinearLayout) view.findViewById(R.id.lay6_2_2);
		lay7_2_2 = (LinearLayout) view.findViewById(R.id.lay7_2_2);
		lay8_2_2 = (LinearLayout) view.findViewById(R.id.lay8_2_2);
		lay9_2_2 = (LinearLayout) view.findViewById(R.id.lay9_2_2);
		
		lay1 = (LinearLayout) view.findViewById(R.id.lay1);
		lay2 = (LinearLayout) view.findViewById(R.id.lay2);
		lay3 = (LinearLayout) view.findViewById(R.id.lay3);
		lay4 = (LinearLayout) view.findViewById(R.id.lay4);
		lay5 = (LinearLayout) view.findViewById(R.id.lay5);
		lay6 = (LinearLayout) view.findViewById(R.id.lay6);
		lay7 = (LinearLayout) view.findViewById(R.id.lay7);
		lay8 = (LinearLayout) view.findViewById(R.id.lay8);
		lay9 = (LinearLayout) view.findViewById(R.id.lay9);
		
		lay1.setAnimation(animFade1);
		lay2.setAnimation(animFade2);
		lay3.setAnimation(animFade3);
		lay4.setAnimation(animFade4);
		lay5.setAnimation(animFade5);
		lay6.setAnimation(animFade6);
		lay7.setAnimation(animFade7);
		lay8.setAnimation(animFade8);
		lay9.setAnimation(animFade9);
		
		lay1.setAlpha(0.0f);
		lay2.setAlpha(0.0f);
		lay3.setAlpha(0.0f);
		lay4.setAlpha(0.0f);
		lay5.setAlpha(0.0f);
		lay6.setAlpha(0.0f);
		lay7.setAlpha(0.0f);
		lay8.setAlpha(0.0f);
		lay9.setAlpha(0.0f);
		

    	try { 
    		lay1_2_2.setOnTouchListener(new myTouchListener1());
    		lay2_2_2.setOnTouchListener(new myTouchListener2());
    		lay3_2_2.setOnTouchListener(new myTouchListener3());
    		lay4_2_2.setOnTouchListener(new myTouchListener4());
    		lay5_2_2.setOnTouchListener(new myTouchListener5());
    		lay6_2_2.setOnTouchListener(new myTouchListener6());
    		lay7_2_2.setOnTouchListener(new myTouchListener7());
    		lay8_2_2.setOnTouchListener(new myTouchListener8());
    		lay9_2_2.setOnTouchListener(new myTouchListener9());
    		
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
	 * Finds the splash, bubble, points bar and inbox views, loads the splash fade, sets the bold
	 * font on the bubble texts and fixes the raw ids of the touch, shake, help and idle clips. A
	 * lookup that returns null throws at its first use, and the catch then skips every later step,
	 * leaving those fields null.
	 */
	private void prepareLayoutsAndButtons (View view) {
		
		try {
			// Later button for incognito play
			btnLater = (Button) view.findViewById(R.id.btnLater);
	
		    laySplash = (LinearLayout) view.findViewById(R.id.splash);
		    // setFillAfter keeps the splash at the fade's last frame once the timer starts it.
		    animSplash = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
		    animSplash.setFillAfter(true);
		    
		    layBubble = (LinearLayout) view.findViewById(R.id.layBubble);
		    txtCount = (TextView) view.findViewById(R.id.txtCount);
		    txtPointsEarned = (TextView) view.findViewById(R.id.txtPointsEarned);
		   
		    // The font file is read from the app's assets; if it is missing, createFromAsset
		    // throws and the rest of this block is skipped.
		    txtCount.setTypeface(Typeface.createFromAsset(getResources().getAssets(),"Bariol_Bold.otf"));
		    txtPointsEarned.setTypeface(Typeface.createFromAsset(getResources().getAssets(),"Bariol_Bold.otf"));
			
		    
		    //Inbox
			btnInbox = (RelativeLayout) view.findViewById(R.id.btnInbox);
			btnInboxText = (TextView) view.findViewById(R.id.btnInboxText);
			// Hidden until the inbox thread reports a challenge or a replay.
			btnInbox.setVisibility(View.GONE);
			
			//fill inbox count
			setInboxButton();
			
			
		    layNoPoints = (LinearLayout) view.findViewById(R.id.layNoPoints);
		    layYesPoints = (LinearLayout) view.findViewById(R.id.layYesPoints);
		    
		    faceMovie = R.raw.wi_vanesapokebelly_v1;
		    bellyMovie = R.raw.wi_vanesabellyslide_v1;
		    shakeMovie = R.raw.wi_vanesaearthquake_v1;   
		    helpMovie = R.raw.help_main; 
		    
		    // Idle clips played in this order by changeNextLoopVideo, wrapping back to the first.
		    loopMovies = new int[] {R.raw.wl_vanesablinksh_v1, R.raw.wp_vanesawaves_v1, R.raw.wl_vanesaneckstretch_v1, R.raw.wl_vanesasockcheck_v1};

		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
		
	/**
	 * Finds the custom video view, sets its first clip by a fixed numeric resource id and installs
	 * the two listeners that bring the character back to a base pose. The completion listener
	 * chooses between two base-pose clips by videoView.smiling, and the prepared listener
	 * re-enables canPlay.
	 */
	private void prepareVideoView (View view) {
		
		try {
			videoView = (MyVideoView) view.findViewById(R.id.videoView);
			
			videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034150"));
			videoView.requestFocus();
	
			/* on completion go back to the base pose */
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	
				public void onCompletion(MediaPlayer mp) {
					try {
						// Detaching the surface, resetting the player and reattaching the same
						// surface holder leaves the player idle before the next setVideoURI.
						mp.setDisplay(null);
						mp.reset();
						
						mp.setDisplay(((SurfaceView) view.findViewById(R.id.videoView)).getHolder());
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					try {
						// Requests a garbage collection between clips; the runtime may ignore it.
						System.gc();

						// canPlay is set false only after a matched gesture, so in this branch the
						// clip that just ended was a reward clip and the base pose always follows
						// it.
						if (!canPlay) {
							
							try {
								videoView.stopPlayback();
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// smiling is a field of MyVideoView; its value picks which of the two
							// base-pose ids is played.
							if (videoView.smiling) {
								videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034145"));
							} else {
								videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034144"));
							}
						
							videoView.requestFocus();
							videoView.start();
							
							// Tells onPrepared that this clip is the base pose, so canPlay is
							// re-enabled as soon as it is ready.
							basePosePlay = true;
							
						} else {
							// The touch, shake and idle clips set this flag; when it is clear and
							// canPlay is true, no new clip starts.
							if (basePosePlayAfter) {
								basePosePlayAfter = false;
								try {
									videoView.stopPlayback();
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								if (videoView.smiling) {
									videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034145"));
								} else {
									videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034144"));
								}
								
								videoView.requestFocus();
								videoView.start();
				
							}
						}
						// Reached after either branch, so canPlay is true once any clip completes;
						// the catch below does the same when a step throws.
						canPlay = true;
						
					} catch (Exception e) {
						canPlay = true;
						e.printStackTrace();
					}
				}
			});
			
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		        @Override
		        public void onPrepared(MediaPlayer mediaPlayer) {
		            
		        	try {
		        		
		        		// canPlay becomes true when currentMovie is a touch clip or an idle clip,
		        		// or when the base pose flagged by the completion listener is ready;
		        		// otherwise it keeps its value.
		        		if (currentMovie == faceMovie || 
		        			currentMovie == bellyMovie || basePosePlay) {
		        			basePosePlay = false;
		        			canPlay = true;
		        		} else {
		        			
		        			for (int i = 0; i < loopMovies.length; i++) {
		        				if (currentMovie == loopMovies[i]) {
		        					canPlay = true;
		        					//exit
		        					return;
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
	 * Fetches the challenge and replay counts on a background thread, then on the UI thread shows
	 * the inbox button with their sum, or hides it when neither is above 0. For example, 2
	 * challenges and 1 replay show "3". If a count request throws, the counts not yet fetched keep
	 * their previous values.
	 */
	public void setInboxButton () {
		
		try {
			Runnable runnable = new Runnable() {
	    		
	    		public void run() {
	    		
	    			try { 
	    				hasChallenge = diData.serverGetChallenges();
	    				hasReplay = diData.serverGetReplays();
	    			} catch (Exception e) {
						e.printStackTrace();
					}
	    			
	    			try { 
	    				getActivity().runOnUiThread(new Runnable() {
		                    public void run() {
		                    	try { 
		                    		if (hasChallenge > 0 || hasReplay > 0) {
		                    			btnInbox.setVisibility(View.VISIBLE);
		                    			btnInboxText.setText(""+(hasReplay+hasChallenge));
		                			} else {
		                				btnInbox.setVisibility(View.GONE);
		                			}
		                    	} catch (Exception e) {
		                    		e.printStackTrace();
		                    	}
		                    }
		                });
	    			} catch (Exception e) {
						e.printStackTrace();
					}
	    		}
	    	};
	    	
	    	new Thread(runnable).start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the whole raw sequence resource one byte at a time through a buffered stream into a
	 * growable byte buffer that starts at 50 bytes, then decodes it with the platform's default
	 * charset. A read error keeps the bytes read so far; any other failure returns "".
	 */
	private String readFromFileSequence() {

        String ret = "";
        InputStream inputStream = null;

        try {
            inputStream = getResources().openRawResource(R.raw.warmupsequence);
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
            bis.close();
            byte[] myData = baf.toByteArray();            
            ret= new String(myData);     
            
        }
        catch (Exception e) {
        	e.printStackTrace();
            ret = "";
        } 
        return ret;
    }

	/**
	 * Starts a system drag from the pressed area, with an empty plain-text clip and the area
	 * itself as local state; from here, drag events reach the drag listener of each area.
	 */
	private void initToDrag(View view) {
		ClipData data = ClipData.newPlainText("", "");
		View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
				view);
		view.startDrag(data, shadowBuilder, view, 0);
	}
	
	/**
	 * Areas 1, 3, 4, 6, 7, 8 and 9 work alike. A press records the area's digit as the possible
	 * start of the gesture, shows its circle when the target begins with that digit, and starts
	 * the drag. Returning true on ACTION_DOWN consumes the press; other actions are passed on.
	 */
	private final class myTouchListener1 implements View.OnTouchListener {
		@Override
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
	 * A press on area 2 starts no drag: it logs a touch event, marks the character as poked, makes
	 * the kick button opaque and plays the touch clip with the base pose to follow. The area can
	 * still be entered during a drag started elsewhere.
	 */
	private final class myTouchListener2 implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				

				try {
					JSONObject props = new JSONObject();
					props.put("type", "head");
					mMixpanel.track("touch", props);

				} catch(Exception e) {
					e.printStackTrace();
				}
				
				try {
					babePoked = true;
					ImageView imgBtn = (ImageView) getActivity().findViewById(R.id.btnKick);
					imgBtn.setAlpha(1f);
					
					basePosePlayAfter = true;
					videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + faceMovie));
					videoView.start();
				}catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			} else {
				return false;
			}
		}
	}

	
	private final class myTouchListener3 implements View.OnTouchListener {
		@Override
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
		@Override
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
	 * Works like area 2, but logs "belly" and plays bellyMovie.
	 */
	private final class myTouchListener5 implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				try {
					JSONObject props = new JSONObject();
					props.put("type", "belly");
					mMixpanel.track("touch", props);

				} catch(Exception e) {
					e.printStackTrace();
				}
				try {
					babePoked = true;
					ImageView imgBtn = (ImageView) getActivity().findViewById(R.id.btnKick);
					imgBtn.setAlpha(1f);
					
					basePosePlayAfter = true;
					videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + bellyMovie));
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
		@Override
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
		@Override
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
		@Override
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
		@Override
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
	 * One instance per area, all sharing pattern and currentSimbol, so each area handles every
	 * event of the same drag in turn.
	 */
	class myDragListener implements View.OnDragListener {

		@Override
		public boolean onDrag(View v, DragEvent event) {
			
			if (canDraw) {	
				try {
					// ACTION_DRAG_STARTED reaches every area, and each copies currentSimbol into
					// pattern, so the pattern starts as the pressed area's digit, or "" when that
					// press reset it.
					switch (event.getAction()) {
	
					case DragEvent.ACTION_DRAG_STARTED:
						// start the pattern with the circle the drag began on
						pattern = currentSimbol;
						break;
	
					case DragEvent.ACTION_DRAG_ENTERED:
						// entered a circle: check by view id whether it continues the pattern
						LinearLayout view = (LinearLayout) v;
						// Re-entering the area that is already current is ignored; each other area
						// passes its digit, circle and animation to checkIfShouldDrawCircle in
						// drag mode.
						switch (view.getId()) {
						case R.id.lay1_2_2:
							if (!currentSimbol.equals("1")) {
								checkIfShouldDrawCircle(lay1, "1", animFade1, true);
							}
							break;
						case R.id.lay2_2_2:
							if (!currentSimbol.equals("2")) {
								checkIfShouldDrawCircle(lay2, "2", animFade2, true);
							}
	
							break;
						case R.id.lay3_2_2:
							if (!currentSimbol.equals("3")) {
								checkIfShouldDrawCircle(lay3, "3", animFade3, true);
							}
							break;
						case R.id.lay4_2_2:
							if (!currentSimbol.equals("4")) {
								checkIfShouldDrawCircle(lay4, "4", animFade4, true);
							}
							break;
						case R.id.lay5_2_2:
							if (!currentSimbol.equals("5")) {
								checkIfShouldDrawCircle(lay5, "5", animFade5, true);
							}
							break;
						case R.id.lay6_2_2:
							if (!currentSimbol.equals("6")) {
								checkIfShouldDrawCircle(lay6, "6", animFade6, true);
							}
							break;
						case R.id.lay7_2_2:
							if (!currentSimbol.equals("7")) {
								checkIfShouldDrawCircle(lay7, "7", animFade7, true);
							}
							break;
						case R.id.lay8_2_2:
							if (!currentSimbol.equals("8")) {
								checkIfShouldDrawCircle(lay8, "8", animFade8, true);
							}
							break;
						case R.id.lay9_2_2:
							if (!currentSimbol.equals("9")) {
								checkIfShouldDrawCircle(lay9, "9", animFade9, true);
							}
							break;
						default:
							break;
						}
	
						break;
	
					case DragEvent.ACTION_DRAG_EXITED:
						// Leaving an area appends its digit and tests for a full match without
						// counting a miss, so a gesture is accepted as soon as its last area is
						// left.
						addToPatternAndCheck(false);
						break;
	
					case DragEvent.ACTION_DROP:
						// on drop reset the current symbol and check the finished pattern
						addToPatternAndCheck(true);
						
						break;
	
					// Sent to every listener when the drag ends, whether or not it was dropped on
					// an area, so the circles are cleared in both cases.
					case DragEvent.ACTION_DRAG_ENDED:
	
						makeCircleAnimationInvisible();
						break;
	
					default:
						break;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}						
			
			// Returning true for every event, including ACTION_DRAG_STARTED, keeps this area
			// receiving the rest of the drag, even while canDraw is false.
			return true;
		}

	}
	
	/**
	 * Appends currentSimbol unless the pattern already ends with it, then checks the pattern; an
	 * empty currentSimbol adds nothing. When forced, as on a drop, it also clears currentSimbol
	 * and lets a mismatch count as a failure. For example, with pattern "12", leaving area 2 keeps
	 * "12", and entering and leaving area 5 makes "125".
	 */
	public void addToPatternAndCheck(boolean forced) { 

		try {
			if (pattern.length() == 0 || (!pattern.endsWith(currentSimbol))) {		
				pattern += currentSimbol;
			}
			
			if (forced) {
				currentSimbol = "";
			}
			
			checkIfPatternMatch(pattern, forced);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	//checks if the touched circle continues the pattern and shows it
	public void checkIfShouldDrawCircle (LinearLayout lay, String simbol, Animation animFade, boolean forced) {
		
		// A press (forced false) keeps the digit only if the target starts with it; otherwise it
		// clears both pattern and symbol. A drag entry (forced true) tests pattern plus the new
		// digit. A prefix of the target shows a success circle. A one-digit pattern equal to the
		// new digit, as when the drag re-enters the start area, shows the circle and clears the
		// symbol. Anything else shows a wrong circle once two digits were tried and resets the
		// gesture. For target "1256" and pattern "12", entering 5 gives the prefix "125", while
		// entering 3 gives "123" and a reset.
		try { 
		
			if (!forced) {
				
				currentSimbol = simbol;
				
				if (patternToDraw.startsWith(currentSimbol)) {
					// At level 2 correct circles stay hidden, so the gesture is drawn blind; wrong
					// circles in drag mode are still shown.
					if (level != 2) {
						showCircle (lay, animFade, true);
					}
				} else {
					currentSimbol = "";
					pattern = "";
				}
			} else {
				
				currentSimbol = simbol;
				int patternSize = (pattern + currentSimbol).length();
				
				if (patternToDraw.startsWith(pattern + currentSimbol)) {
					if (level != 2) {
						showCircle (lay, animFade, true);
					}
				} else if (patternSize == 2 && pattern.equals(currentSimbol)) {
					if (level != 2) {
						showCircle (lay, animFade, true);
					}
					currentSimbol = "";
				} else {
					if (patternSize > 1) {
						showCircle (lay, animFade, false);
					}
					currentSimbol = "";
					pattern = "";
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
	}
	
	private void makeCircleAnimationInvisible() {
		
		lay1.setAlpha(0.0f);
		lay2.setAlpha(0.0f);
		lay3.setAlpha(0.0f);
		
		lay4.setAlpha(0.0f);
		lay5.setAlpha(0.0f);
		lay6.setAlpha(0.0f);
		
		lay7.setAlpha(0.0f);
		lay8.setAlpha(0.0f);
		lay9.setAlpha(0.0f);	
	}
	
	/**
	 * Sets the circle's background to the success or the wrong drawable, replaces the animation's
	 * listener and plays the animation at full alpha. Only a wrong circle's listener clears all
	 * circles when its fade ends; a success circle keeps its final frame because its animation
	 * fills after.
	 */
	private void showCircle (LinearLayout lay, Animation animFade, boolean sucess) {
		
		if (sucess) {
			lay.setBackgroundResource(R.drawable.circle);
			
			animFade.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {	}

				@Override
				public void onAnimationRepeat(Animation animation) { }

				@Override
				public void onAnimationEnd(Animation anim) { }
				
			});
		} else {
			lay.setBackgroundResource(R.drawable.circle_wrong);
			
			animFade.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {	}

				@Override
				public void onAnimationRepeat(Animation animation) { }

				@Override
				public void onAnimationEnd(Animation anim) {
					makeCircleAnimationInvisible();
				}
				
			});
		}
		// Alpha is raised first, since prepareGestureEngine left every circle fully transparent.
		lay.setAlpha(1.0f);
	    lay.startAnimation(animFade);
	}
	    
	
	//checks if patterns match
	public void checkIfPatternMatch (String patternToCompare, boolean forced) {
		
		try { 
			// An exact match shows the bubble with this repetition's points and number, then plays
			// the reward clip and clears the pattern. For example, with currentMovieCount 0 and
			// maxMovieCount 3 the bubble reads "+1" and "1/3". A mismatch counts as a failure only
			// when forced, so a partial pattern on leaving an area is not penalised.
			if (canDraw && patternToCompare.equals(patternToDraw)) {	
					
				// currentPoints is indexed by the repetition about to be awarded, before
				// changeVideo increments the count.
				txtPointsEarned.setText("+"+currentPoints[currentMovieCount]);
				txtCount.setText((currentMovieCount + 1) + "/" + maxMovieCount);
					
				layBubble.setVisibility(View.VISIBLE);
				
				// Cancels a pending hide first, so after a second match within two seconds the
				// bubble stays for a full 2000 ms from this match.
				mHandler.removeCallbacks(mRunnable);
				mHandler.postDelayed(mRunnable, 2000);
								
				// Must be cleared before changeVideo, so shakes and idle clips can't replace the
				// reward clip until it completes.
				canPlay = false;
				pattern = "";
				changeVideo();
				makeCircleAnimationInvisible();
				
			} else if (forced && canDraw && !patternToCompare.equals(patternToDraw)) { 					
				makeCircleAnimationInvisible();
				//mark failure
				updateTrainingPoints(false, currentMovieCount, currentSequenceIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created with the looper of the thread that constructs the fragment; the delayed runnable
	 * below runs there to hide the bubble.
	 */
	Handler mHandler = new Handler();
    Runnable mRunnable = new Runnable(){
	   	@Override
	    public void run() {
	    	
	    	layBubble.setVisibility(View.GONE);
	    }
    };
	
    
	/**
	 * Plays the exercise clip for the matched gesture and records success for the repetition just
	 * done. It then counts that repetition and lets changeNextVideoParams load the next entry once
	 * the count reaches maxMovieCount. Points are read with the count before the increment.
	 */
	public void changeVideo () {
					
		try {
			videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/"+ currentMovie ));
			videoView.start();
			
			//mark success
			updateTrainingPoints(true, currentMovieCount, currentSequenceIndex);
			currentMovieCount ++;
			
			changeNextVideoParams();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	//true update, false mark failiure
	private void updateTrainingPoints (boolean pointsIncrease, int thisCurrentMovieCount, int thisCurrentSequenceIndex) {
		
		// Captures the point value, then works on a background thread. On success it adds the
		// value. On failure it plays a penalty sound above level 0; at level 1 (with index above
		// 1) and at level 2 it also subtracts points and returns the player to level 1 at entry 0.
		// The level 1 penalty is (index-1)*maxMovieCount plus the count: index 3, max 3, count 1
		// gives -7, and level 2 also subtracts maxMovieCount*10, giving -37. The bar is refreshed
		// last.
		try {
			// Read now: changeNextVideoParams may resize the table before the thread runs.
			final int thisPoints = currentPoints[thisCurrentMovieCount];
			Runnable runnable = new Runnable() {
	    		
	    		public void run() {
	    			if (!pointsIncrease) {
	    				
	    				if (level > 0) {
		    				// The previous sound player is released before a new one is created,
		    				// so only the newest one stays held.
		    				if (mGameSounds != null) {
		    					mGameSounds.release();
		    				}
		    				mGameSounds = MediaPlayer.create(getActivity(), R.raw.minus_point_v1);
		    				mGameSounds.setLooping(false);
			    			mGameSounds.start();
	    				}
	    			}
	    			if (pointsIncrease) {
	    				// Sent with the value captured before the points table could be replaced.
	    				diData.serverSetTrainingPoints(thisPoints, false);
	    			} else if (level == 1 && thisCurrentSequenceIndex > 1) { 
	    				//calculate how much points from previous sequence 
   					
	    				diData.serverSetTrainingPoints(-((thisCurrentSequenceIndex - 1) * maxMovieCount + thisCurrentMovieCount * 1), false);
	    				
	    				// The reset runs on the UI thread, which reads and writes the same fields.
	    				getActivity().runOnUiThread(new Runnable() {
	    					public void run() {
	    				try {
		    				// Same reset as changeVideoParams but to level 1: entry 0 becomes
		    				// current and the index moves to 1.
		    				level = 1;
		    				currentSequenceIndex = 0;
		    				currentMovieCount = 0;
	
		    				maxMovieCount = warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getInt("repeatCount");
		    				currentMovie = getResourceFromName (warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getString("clipName"));
		    				patternToDraw = warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getString("gesture");
		    				
		    				//overwrite points table
		    					currentPoints = new int[maxMovieCount];
				    			for (int i = maxMovieCount - 1; i >= 0; i--) {
				    				currentPoints[i] = 1;
				    			}
		    				// The index now names entry 1, the next one to load.
		    				currentSequenceIndex = (currentSequenceIndex + 1) % 10;
	    				} catch (JSONException e) {
	    					e.printStackTrace();
	    				}
	    					}
	    				});
	    				
	    			} else if (level == 2) { 
	    				//calculate how much points from previous sequence 
   					
	    				diData.serverSetTrainingPoints(-((thisCurrentSequenceIndex - 1) * maxMovieCount + thisCurrentMovieCount * 1) - (maxMovieCount * 10), false);
	    				
	    				getActivity().runOnUiThread(new Runnable() {
	    					public void run() {
	    				try {
		    				// Same level 1 reset as in the branch above.
		    				level = 1;
		    				currentSequenceIndex = 0;
		    				currentMovieCount = 0;
	
		    				maxMovieCount = warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getInt("repeatCount");
		    				currentMovie = getResourceFromName (warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getString("clipName"));
		    				patternToDraw = warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getString("gesture");
		    				
		    				//overwrite points table
		    					currentPoints = new int[maxMovieCount];
				    			for (int i = maxMovieCount - 1; i >= 0; i--) {
				    				currentPoints[i] = 1;
				    			}
		    				currentSequenceIndex = (currentSequenceIndex + 1) % 10;
	    				} catch (JSONException e) {
	    					e.printStackTrace();
	    				}
	    					}
	    				});
	    			} 
	    			
	    			// update the points bar on the UI thread
					getActivity().runOnUiThread(new Runnable() {
			            public void run() {
			            	preparePoints(diData.preferencesGetTrainingPoints());
			            }
					});
	    		}
	    	};
	    	new Thread(runnable).start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Restarts the game at level 0 with entry 0 of "clipSequence". Its repeat count, clip and
	 * gesture become current, each repetition is worth 1 point, and currentSequenceIndex moves to
	 * 1, the next entry to load. A missing key or entry stops the method partway and keeps the
	 * earlier values.
	 */
	public void changeVideoParams () { 
		
		try {
			//get JSON variables for our sequence
			
			diData.preferencesGetTrainingPoints();
			
			level = 0;
			currentSequenceIndex = 0;
			currentMovieCount = 0;
			
			maxMovieCount = warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getInt("repeatCount");
			currentMovie = getResourceFromName (warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getString("clipName"));
			patternToDraw = warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getString("gesture");
							
			//overwrite points table
				currentPoints = new int[maxMovieCount];
				// Filled from the last slot down; each of the maxMovieCount slots ends as 1.
				for (int i = maxMovieCount - 1; i >= 0; i--) {
					currentPoints[i] = 1;
				}
			currentSequenceIndex = (currentSequenceIndex + 1) % 10;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Does nothing until every repetition of the current clip is done. It then logs the finished
	 * level number, loads the entry at currentSequenceIndex and advances the index; the level
	 * advances whenever the index had wrapped to 0.
	 */
	public void changeNextVideoParams () {
		
		//at the end
		if (currentMovieCount >= maxMovieCount) {
			try {
				//get JSON variables for our sequence
				try {
					// The finished entry is the one before currentSequenceIndex, so the logged
					// number is level*10 plus that entry; at index 0 the finished one was entry 9.
					// For example, level 1 and index 4 log "level13", while level 0 and index 0
					// log "level9".
					if (currentSequenceIndex == 0) {
						try {
	        					JSONObject props = new JSONObject();
	        					props.put("type", level*10+9+" completed");
	        					mMixpanel.track("level"+(level*10+9), props);
	        				} catch(Exception e) {
	        					e.printStackTrace();
	        				}
					} else {
						try {
	        					JSONObject props = new JSONObject();
	        					props.put("type", level*10+(currentSequenceIndex-1)+" completed");
	        					mMixpanel.track("level"+(level*10+(currentSequenceIndex-1)), props);
	        				} catch(Exception e) {
	        					e.printStackTrace();
	        				}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				currentMovieCount = 0;

				maxMovieCount = warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getInt("repeatCount");
				currentMovie = getResourceFromName (warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getString("clipName"));
				patternToDraw = warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getString("gesture");
								
				//overwrite points table
					currentPoints = new int[maxMovieCount];
					for (int i = maxMovieCount - 1; i >= 0; i--) {
						currentPoints[i] = 1;
					}
				
				// Index 0 means a whole pass over entries 0 to 9 has finished, so the level steps
				// from 0 to 1 to 2 and back to 0.
				if (currentSequenceIndex == 0) {
					level = (level + 1) % 3;
				}
				
				currentSequenceIndex = (currentSequenceIndex + 1) % 10;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Plays the next idle clip only when canPlay is true, asks for the base pose after it and
	 * steps loopCount, so successive resumes cycle through the four idle clips.
	 */
	public void changeNextLoopVideo () {
		if (canPlay) {
			try {
				basePosePlayAfter = true;
				videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + loopMovies[loopCount]));
				videoView.start();
				
				loopCount = (loopCount + 1) % loopMovies.length;
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Maps a clip name from the sequence to a raw resource id. It lower-cases the name, prefixes
	 * the package and raw type, and compares the result with the full name of each known exercise
	 * clip. For example, "Foo_V1" is compared as "<package>:raw/foo_v1". A name that matches none
	 * of them falls back to the first clip.
	 */
	private int getResourceFromName (String movieName) {
		
		movieName = "com.cybefen.hotkicksapp:raw/"+movieName.toLowerCase();
		int retVal = R.raw.we_vanesaballbumkick_v1;
		
		if (movieName.equals(getResources().getResourceName(R.raw.we_vanesaballbumkick_v1))) {
			retVal = R.raw.we_vanesaballbumkick_v1;
		} else if (movieName.equals(getResources().getResourceName(R.raw.we_vanesastretchthigh_v1))) {
			retVal = R.raw.we_vanesastretchthigh_v1;
		} else if (movieName.equals(getResources().getResourceName(R.raw.we_vanesastretchleg_v1))) {
			retVal = R.raw.we_vanesastretchleg_v1;
		} else if (movieName.equals(getResources().getResourceName(R.raw.we_vanesaballkickscreen_v1))) {
			retVal = R.raw.we_vanesaballkickscreen_v1;
		} else if (movieName.equals(getResources().getResourceName(R.raw.we_vanesaballkneekicks_v1))) {
			retVal = R.raw.we_vanesaballkneekicks_v1;
		} else if (movieName.equals(getResources().getResourceName(R.raw.we_vanesabumkicks_v1))) {
			retVal = R.raw.we_vanesabumkicks_v1;
		} else if (movieName.equals(getResources().getResourceName(R.raw.we_vanesaskipping_v1))) {
			retVal = R.raw.we_vanesaskipping_v1;
		} else if (movieName.equals(getResources().getResourceName(R.raw.we_vanesastretchchest_v1))) {
			retVal = R.raw.we_vanesastretchchest_v1;
		} else if (movieName.equals(getResources().getResourceName(R.raw.we_vanesastretchhipsback_v1))) {
			retVal = R.raw.we_vanesastretchhipsback_v1;
		} else if (movieName.equals(getResources().getResourceName(R.raw.we_vanesastretchhipsfront_v1))) {
			retVal = R.raw.we_vanesastretchhipsfront_v1;
		} 
		
		return retVal;
	}
	
	
    /**
     * Plays the penalty sound; released before each replacement and in onDestroy.
     */
    MediaPlayer mGameSounds;

    /**
     * UiLifecycleHelper tracks the Facebook session across the fragment's lifecycle; the callback
     * it receives is already set, because field initialisers run when the fragment is constructed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHelper = new UiLifecycleHelper(getActivity(), callback);
        uiHelper.onCreate(savedInstanceState);
    }

    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * On an opened session it hides the login and Later buttons. It stores the access token and
     * its expiry when the token is new, the player is single, or no name is stored, then sends an
     * asynchronous "me" request whose callback stores the id, name and avatar and only then starts
     * runnableLoginFB. On a closed session the login button is shown again; other states do
     * nothing.
     */
    private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
        	
    		authButton.setVisibility(View.GONE);
    	    btnLater.setVisibility(View.GONE);
    	    
    	    runnableLoginFB = new Runnable() {
        		
        		public void run() {
        			// Tests the same three conditions as the token store below. Under them it gets
        			// the server token, updates the user with name, country, avatar and timezone,
        			// imports friends and reads the user again, in that order, before the game
        			// resets on the UI thread. Push registration runs whether or not the
        			// conditions held.
        			try {
						
		        		//if new token
		        		if (newFacebookToken || diData.preferencesGetIfSinglePlayer() || diData.preferencesGetName().equals("")) { 

		    				//get country
		    				String countryCode = getActivity().getApplicationContext().getResources().getConfiguration().locale.getCountry();
		    				Locale l = new Locale("", countryCode);
		    				String countryName = l.getDisplayCountry();
		    				
		    				// Kept in fields so that serverUpdateUser below and later updates send
		    				// the same country.
		    				fbCountryName = countryName;
		    				fbCountryCode = countryCode;
		    				
		    				//get token
		    				diData.serverGetTokenFacebook(diData.preferencesGetFacebookToken(), diData.preferencesGetTokenFacebookExpireDate());
		    				
		    				//get country code and set default variables
		    				diData.serverGetUser();
		    				// The stored timezone is turned into text and parsed back as an int.
		    				fbTimezone = Integer.valueOf(String.valueOf(diData.preferencesGetTimezone()));
		    				diData.serverUpdateUser(diData.preferencesGetFacebookId(), fbName, fbCountryName, fbCountryCode, fbAvatar, fbTimezone);
		    				
		    				//get user
		    				diData.serverImportFriends();
		    				diData.serverGetUser();
		    				
		    				getActivity().runOnUiThread(new Runnable() {
		            	        public void run() {
		                            try {
		                            	//after token change to game mode
		                			    changeVideoParams();
		                			    preparePoints(diData.preferencesGetTrainingPoints());
		                            } catch (Exception e) {
		                        		e.printStackTrace();
		                            }
		            	        }
		    				});
		        		}
		        		
		        		if (((MainActivity) getActivity()).checkPlayServices()) { 
		        			// GCM
		        			//start service to get gcm data
		        			((MainActivity) getActivity()).gcm = GoogleCloudMessaging.getInstance(getActivity());
		        			((MainActivity) getActivity()).registerInBackground();
		        		} 
		        		
        			} catch (Exception e) {
		    			e.printStackTrace();
		    		}
        		}
        		
        	};
        	
            //set members
    		newFacebookToken = !(Session.getActiveSession().getAccessToken().equals(diData.preferencesGetFacebookToken()));
            // Stored before the request is sent, so the background thread's serverGetTokenFacebook
            // reads the new token and expiry.
            if (newFacebookToken || diData.preferencesGetIfSinglePlayer() || diData.preferencesGetName().equals("")) {
                diData.preferencesSetFbToken(Session.getActiveSession().getAccessToken(), session.getExpirationDate().getTime());
            }
    		
    		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    // A response for a session that is no longer active is ignored, so an older
                    // request can't start a login.
                    if (session == Session.getActiveSession()) {
                        if (user != null) { 
		        			diData.preferencesSetFacebookId(user.getId());
		        			fbName = user.getName();
		        			
		        			fbAvatar = diData.facebookGetPictureFromId(user.getId() );
		        		
		                	new Thread(runnableLoginFB).start();
		                }
                    }
                    if (response.getError() != null) { }
                }
            });
    		request.executeAsync();
        	
        } else if (state.isClosed()) {
        	authButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registers the shake listener again and replays the state of a session that is already open
     * or closed. It then shows the score button, keeps the activity, plays one idle clip and
     * passes the resume to the Facebook helper.
     */
    @Override
    public void onResume() {
        super.onResume();

        
        try {
        	
	        // Shake detection runs only while the screen is shown; onPause stops it.
	        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	        
	        // For scenarios where the main activity is launched and user
	        // session is not null, the session state change notification
	        // may not be triggered. Trigger it if it's open/closed.
	        Session session = Session.getActiveSession();
	        if (session != null && (session.isOpened() || session.isClosed()) ) {
	            // The opened-state path sends another "me" request, so each resume with an open
	            // session may send the user to the server again when the stored conditions hold.
	            onSessionStateChange(session, session.getState(), null);
	        }
	        
	        hideFunctionalitiesIfIncognito(view);
	        
			mainActivity = getActivity();
			
		    changeNextLoopVideo();
		    
		    uiHelper.onResume();
		    
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
    }

    /**
     * Passes the login result to the helper and to the active session. If the session is open, it
     * fetches the "me" profile, fills the fb fields from the profile and the locale, stores a new
     * token and runs the server sign-up on a background thread; when the token is unchanged it
     * only sends the profile again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
        if (Session.getActiveSession().isOpened()) {
            Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					try {
						if (user != null ) {
			                	
							String id = getActivity().getApplicationContext().getResources().getConfiguration().locale.getCountry();
		    				Locale l = new Locale("", id);
		    				String countryName = l.getDisplayCountry();
		    
				            diData.preferencesSetFacebookId(user.getId());
							fbName = user.getName();
							fbAvatar = diData.facebookGetPictureFromId(user.getId() );
							fbCountryName = countryName;
							fbCountryCode = id;
							// A fractional timezone keeps its whole hours; a missing one is 0.
							fbTimezone = (int) user.getInnerJSONObject().optDouble("timezone", 0);

							Session session = Session.getActiveSession();
							
							newFacebookToken = !(Session.getActiveSession().getAccessToken().equals(diData.preferencesGetFacebookToken()));
							// Read by the thread below; the status callback may reset the field before it runs.
							final boolean isNewToken = newFacebookToken;
							
							// The start event is logged only for a new token; the finish event
							// follows in the thread once the server steps are done.
							if (newFacebookToken) {
								try {
									JSONObject props = new JSONObject();
	    	        				props.put("type", "started FB connect");
	    	        				mMixpanel.track("started_FB_connect", props);
	    	        			} catch (Exception e) {
	    	        				     e.printStackTrace();
	    	        			}
								diData.preferencesSetFbToken(Session.getActiveSession().getAccessToken(), session.getExpirationDate().getTime());
							}
							
							Runnable runnable = new Runnable() {
					    		
					    		public void run() {
					    			try {
					    				if (isNewToken) {
					    					diData.serverGetTokenFacebook(diData.preferencesGetFacebookToken(), diData.preferencesGetTokenFacebookExpireDate());
					    				    
					    					diData.serverGetUser();
					    					diData.serverUpdateUser(diData.preferencesGetFacebookId(), fbName, fbCountryName, fbCountryCode, fbAvatar, fbTimezone);
							  		        diData.serverImportFriends();	
							  		        
							  		        diData.serverGetUser();
							  		        
							  		        try {
				    	        				JSONObject props = new JSONObject();
				    	        				props.put("type", "finished FB connect");
				    	        				mMixpanel.track("finished_FB_connect", props);
				    	        			} catch (Exception e) {
				    	        				e.printStackTrace();
				    	        			}
							  		        
							  		        getActivity().runOnUiThread(new Runnable() {
							  		        
							  		        	public void run() {
							  		        		try {
							  		        			//hide progress bar
							  		        			LinearLayout layBar = (LinearLayout) view.findViewById(R.id.layProgressBar);
									  		        	// The progress bar is hidden only at the end of the
									  		        	// new-token path.
									  		        	layBar.setVisibility(View.GONE);
							  		        		} catch (Exception e) {
								    		    		e.printStackTrace();
								    		    	}
							  		        }
							  		        
							  		        });
					    					
					    				} else  {
					    					try {
					    						diData.serverUpdateUser(diData.preferencesGetFacebookId(), fbName, fbCountryName, fbCountryCode, fbAvatar, fbTimezone);
					    					} catch (Exception e) {
								    			e.printStackTrace();
					    					}
					    				}
					    			} catch (Exception e) {
						    			e.printStackTrace();
						    		}
					    		}
					    	};
					    	
					    	new Thread(runnable).start();
						}
					} catch (Exception e) {
		    			e.printStackTrace();
		    		}
				}
            }).executeAsync();
        }
    }

    /**
     * Stops shake detection while the screen is hidden; onResume registers it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(mSensorListener);
        uiHelper.onPause();
    }

    /**
     * Releases the penalty sound player, cancels the splash timer and ends the Facebook helper; a
     * failure in the first two steps is printed, and the helper still receives onDestroy.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	try {
    		if (mGameSounds != null){
    			mGameSounds.release();
    		}            		               		
    		// The splash fade must not run once the screen is gone.
    		timerForSplash.cancel();
    		
    	} catch (Exception e) {
			e.printStackTrace();
    	}
    	uiHelper.onDestroy();
    }

    /**
     * Lets the Facebook helper save its pending session state along with the fragment's state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

}
