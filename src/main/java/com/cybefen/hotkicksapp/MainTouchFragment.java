/*
 * Runs a touch workout game screen. A video view plays exercise clips in the order given by a JSON
 * sequence read from a raw resource, and the completion listener moves to the next clip while play
 * is true. Timers drop tappable balls at a pace set by the difficulty level, a bar shows training
 * points, and a shake of the device plays its own clip. Login is either anonymous, using the
 * device id, or through a Facebook session. Server calls run on background threads and post view
 * updates back to the main thread. The shared flags play, canPlay, basePosePlay and
 * basePosePlayAfter, together with level, currentSequenceIndex and currentMovieCount, link the
 * video listeners, the timers and the sequence logic.
 */
package com.cybefen.hotkicksapp;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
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
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most game state lives in package-visible or public fields so that the video listeners, timer
 * tasks and background threads created here can read and change it directly.
 */
public class MainTouchFragment extends Fragment {
	private static final String TAG = "MainTouchFragment";
    private View view;

	/**
	 * Parallel arrays holding 20 falling balls, indexed by ball number: the view, its fall
	 * animator, and whether it is idle.
	 */
	ImageView[] imgBalls ;
	ObjectAnimator[] movers  ;
	/**
	 * True means the ball is hidden and free to drop. It is false from the moment a ball starts
	 * falling until it is tapped.
	 */
	boolean[] ballsAvailable ;
	/**
	 * Repeating tick timer; on every tick it creates the one-shot timerBall that drops a single
	 * ball.
	 */
	private Timer timer;
	private TimerTask timerTask;
	private Timer timerBall;
	private TimerTask timerTaskBall;
	/**
	 * Screen height in pixels, read once when the balls are built; it sets the vertical range of
	 * every fall animation.
	 */
	int height = 0;
	Activity mainActivity;
	LinearLayout layBubble;
	public LinearLayout laySplash;
	public Button btnLater;
	RelativeLayout layRow1;
	RelativeLayout layRow2;
	RelativeLayout layRow3;
	RelativeLayout layRow4;
	public RelativeLayout btnInbox;
	public TextView btnInboxText;
	LinearLayout layNoPoints;
	LinearLayout layYesPoints;
	TextView txtCount;
	TextView txtPointsEarned;
	/**
	 * Gates the game round: clips advance on completion and an untapped ball ends the round only
	 * while this is true. playLooser and playWinner clear it.
	 */
	public boolean play = false;
	View.OnTouchListener mOnTouchListener;
	private Rect rect;
	
	public LoginButton authButton;
	private UiLifecycleHelper uiHelper; 	
	private Animation animFade1;
	private Animation animFade2;
	private Animation animFade3;
	private Animation animFade4;
	private Animation animFade5;
	private Animation animFade6;
	private Animation animFade7;
	private Animation animFade8;
	private Animation animFade9;
	private Animation animSplash;
	private Timer timerForSplash;
	private Animation animBubble;
	/**
	 * Set when the open session's access token differs from the stored one, so the user's profile
	 * is pushed to the server again.
	 */
	private boolean newFacebookToken = false;
	private String fbName = "";
	private String fbAvatar = "";
	private String fbCountryName = "";
	private String fbCountryCode = "";
	private int fbTimezone = 0;
	LinearLayout layFall; 
	private boolean canDraw = true;
	/**
	 * Allows the loop and shake clips to start. It is set back to true once a face, belly,
	 * base-pose or loop clip is prepared, and at the end of completion handling even when that
	 * handling fails.
	 */
	public boolean canPlay = true;
	/**
	 * Network availability, checked once when the view is created.
	 */
	public boolean canComunicate = true;
	/**
	 * Index of the next idle loop clip in loopMovies; it wraps to 0 after the last one.
	 */
	private int loopCount = 0;
    public MyVideoView videoView;
	private int faceMovie = 0;
	private int bellyMovie = 0;
	private int shakeMovie = 0;
	private int helpMovie = 0;
	/**
	 * Set when the base pose starts after a clip ends with canPlay false; onPrepared clears it and
	 * reopens canPlay.
	 */
	private boolean basePosePlay = false;
	/**
	 * Set when a loop or shake clip starts, so the next completion returns to the base pose; it is
	 * cleared as soon as that happens.
	 */
	private boolean basePosePlayAfter = false;
	public boolean babePoked = false;
	private int points = 0;
	/**
	 * Appended to the gesture shown in the debug text, after a colon.
	 */
	private String pattern = "";
	private String currentSimbol = "";
	private int level = 0; //0 green, 1 orange, 2 red
	/**
	 * Index of the next clipSequence entry to load. It advances by one after each load and wraps
	 * modulo 10.
	 */
	private int currentSequenceIndex = 0;
	/**
	 * Idle clips cycled by changeNextLoopVideo; filled in prepareLayoutsAndButtons.
	 */
	private int[] loopMovies;
    /**
     * Points for each repetition of the current clip, one entry per repeat, each set to 1 when an
     * entry is loaded.
     */
    private int[] currentPoints = {1,1,1};
    MediaPlayer mGameSounds;
    /**
     * Raw resource id of the current exercise clip, resolved from the entry's clipName.
     */
    private int currentMovie = R.raw.we_vanesabumkicks_v1;
    /**
     * Number of times the current clip has played, compared with maxMovieCount (the entry's
     * repeatCount) to decide when to load the next entry.
     */
    private int currentMovieCount = 0;
    private int maxMovieCount = 1;
    /**
     * Parsed sequence; it holds a "clipSequence" array whose objects carry repeatCount, clipName
     * and gesture.
     */
    JSONObject warmupsequence;
    /**
     * Gesture string of the current entry, shown in the debug text.
     */
    private String patternToDraw = "1256";
    /**
     * Counts fetched from the server by setInboxButton; their sum is shown on the inbox badge.
     */
    public int hasChallenge = 0; 
    public int hasReplay  = 0; 
    MixpanelAPI mMixpanel;
	
    public DataInterface diData;
    
	//GESTURES
	private float fShakeDelta = 6; // default delta to detect shake
	private float mAccel; // used to detect shake
	private float mAccelCurrent; // used to detect shake
	private float mAccelLast; // used to detect shake
    private TextView textPattern;
    
	
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
		 
	        // Order matters here: the JSON must be parsed before changeVideoParams reads it, and
	        // the views must be found before the splash timer, the video and preparePoints use
	        // them.
	        view = inflater.inflate(R.layout.activity_main_touch, container, false);
	        //mixpanel
	        try {
				// If this throws, mMixpanel stays null, and the tracking calls in
				// changeNextVideoParams then fail inside their own try blocks.
				mMixpanel = MixpanelAPI.getInstance(getActivity().getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
			} catch (Exception e1) {
				e1.printStackTrace();
	}
			
			// Uses the application context, so the data layer does not hold on to the activity.
			diData = new DataInterface(getActivity().getApplicationContext());
			canComunicate = diData.networkAvailable();
			
		// Fills warmupsequence, which changeVideoParams reads further down.
		prepareJsonGestureRules();
	        // find the loginbutton on layout
	        authButton = (LoginButton) view.findViewById(R.id.authButton);
	        // Binding the button to this fragment sends the login result to this fragment's
	        // onActivityResult. Only the email permission is requested.
	        authButton.setFragment(this);
	        authButton.setReadPermissions(Arrays.asList("email"));
	        
	    prepareLayoutsAndButtons(view);
	    
		// One second after the view is built, the splash layout fades out; fillAfter keeps it at
		// its final state.
		timerForSplash = new Timer();
		timerForSplash.schedule(new TimerTask() { 
			    @Override
			    public void run() {
			    	// The TimerTask runs on the timer's own thread, so the animation is started on
			    	// the UI thread.
			    	getActivity().runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
			            	try 
							{	            		
			            		laySplash.setAnimation(animSplash);
			            		laySplash.startAnimation(animSplash);
			            	} 
			            	catch (Exception e) 
			            	{
			            		e.printStackTrace();
			            	}
			            }
			        });
			    }
			}, 1000); 
	        
	    //prepare video and play
	    prepareVideoView(view);
	    // Plays the start clip chosen in prepareVideoView.
	    videoView.start();
	    
	    //prepare gesture engine
	    prepareGestureEngine(view);
	    //update points to 0 by now
	    preparePoints(0);
	    
	 // prepare the shake gesture to play shake movie 
		try 
		{
			// The listener is registered here and again in onResume, and onPause removes it.
			// Starting both readings at the value of gravity makes the first delta close to zero
			// instead of a jump from 0 to about 9.81.
			mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
			mSensorManager.registerListener(mSensorListener, mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
			mAccel = 0.00f;
			mAccelCurrent = SensorManager.GRAVITY_EARTH;
			mAccelLast = SensorManager.GRAVITY_EARTH;
		
		} catch (Exception e) 
		{
			e.printStackTrace();
		 }
		//change video to first level
		changeVideoParams();
		//login automatic
		loginIncognito(false);
		
		// By this point the first sequence entry has been loaded and an anonymous login started if
		// one is needed; both steps run after the JSON and the views exist.
		return view;
	    
	    }
	
	/**
	 * The first call (layRow1 still null) finds the four rows, reads the screen height and builds
	 * 20 balls that fall in 5000 ms. Later calls only mark every ball as idle; they neither hide a
	 * ball that is showing nor stop its animator.
	 */
	private void prepareBallsAndAnimations()
	{
		if(layRow1 != null)
		{
			for (int i = 0; i < imgBalls.length; i++) {
				ballsAvailable[i] = true;			
			}
		}
		else
		{
			//define layouts
			layRow1 = (RelativeLayout) view.findViewById(R.id.layRow1);
			layRow2 = (RelativeLayout) view.findViewById(R.id.layRow2);
			layRow3 = (RelativeLayout) view.findViewById(R.id.layRow3);
			layRow4 = (RelativeLayout) view.findViewById(R.id.layRow4);
			
			//get the screen height
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			// Balls start at -height/2 and end at height; see prepareAnimationsForBalls.
			height = display.getHeight();
	
			// prepare the falling elements (balls)
			imgBalls = new ImageView[20];
			// prepareBallAndAnimation puts balls 0–4 in row 1, 5–9 in row 2, 10–14 in row 3 and
			// 15–19 in row 4.
			movers = new ObjectAnimator[20];
			ballsAvailable = new boolean[20];
			for (int i = 0; i < imgBalls.length; i++) 
			{
				ballsAvailable[i] = true;			
				prepareBallAndAnimation(i, 5000);
			}
		}
	}
	
	/*
	 * START MECHANICS FOR FALLING BALLS  
	 */
	
	public void setTimerForBalls(int time)
	{
		// Stops any running timers, makes sure the balls exist, and starts ticking only while play
		// is true. Each tick waits a random 10 to 300 ms and then drops a random ball; with time
		// 1500, a ball falls about every 1.5 s, shifted by that delay.
		clearTimerForBalls();
		prepareBallsAndAnimations();
		if(play)
		{
			timer = new Timer();
			timerTask = new TimerTask() 
			{
				 @Override
				public void run() 
				{
					int min = 10;
					int max = 300;
					Random r = new Random();
					// nextInt(300 - 10 + 1) gives 0 to 290, so randomTime falls between 10 and 300
					// ms inclusive.
					int randomTime = r.nextInt(max - min + 1) + min;
					// The previous tick's ball has dropped by now (at most 300 ms, ticks are
					// 500 ms or more apart), so its timer's thread is let go.
					if(timerBall != null) timerBall.cancel();
					timerBall = new Timer();
					timerTaskBall = new TimerTask() 
					{
						 @Override
						 public void run() 
						 {
							 	int minB = 0;
								int maxB = imgBalls.length;
								Random rB = new Random();
								// nextInt(20) gives 0 to 19, one of the 20 balls;
								// startBallAnimation picks another if that one is busy.
								final int randomBall = rB.nextInt(maxB - minB) + minB;
								
								// Views and animators are only touched on the UI thread, so the
								// drop is posted there.
								getActivity().runOnUiThread(new Runnable() 
						        {
						        	@Override
						            public void run() 
						        	{
						        		 try
						     			 {
						        			 startBallAnimation(randomBall);
						     			 }
						     			 catch(Exception e)
						     			 {
						     				 e.printStackTrace();
						     			 }
						        	 }
						        });
							}
						};
						timerBall.schedule(timerTaskBall, randomTime);
					}
				 
				};
				// The first tick comes after 10 ms, then one every time milliseconds.
				timer.schedule(timerTask, 10, time);
			}
		}
	
	/**
	 * Drops the chosen ball, or the first idle one if it is busy. For example, with ball 7 chosen,
	 * balls 0–7 busy and ball 8 idle, ball 8 falls. If all 20 are busy, the scan reaches the last
	 * index and the round is lost.
	 */
	private void startBallAnimation(int ballNumber)
	{
		if(!ballsAvailable[ballNumber])
		{
			for (int i = 0; i < imgBalls.length; i++) {
				if(ballsAvailable[i])
				{
					ballsAvailable[i]= false;
					imgBalls[i].setVisibility(View.VISIBLE);
					movers[i].start();
					break;
				}
				else
				{
					// Reached only when the scan finds no idle ball up to the last index, because
					// the loop breaks on the first idle one.
					if(i == imgBalls.length - 1)
					{
						playLooser();
					}
				}
			}
		}
		else
		{
			ballsAvailable[ballNumber]= false;
			imgBalls[ballNumber].setVisibility(View.VISIBLE);
			movers[ballNumber].start();
		}
	}
	
	/**
	 * Ends a lost round: shows the start button, stops the ball timers, clears play so no further
	 * clips advance and later ball ends cannot call this again, plays the lose sound, and plays a
	 * fixed raw clip chosen by its numeric id.
	 */
	private void playLooser()
	{
		
		try
		{
			((Button) view.findViewById(R.id.btnStart)).setVisibility(View.VISIBLE);
		    clearTimerForBalls();
		    play = false;
		    try
		    {
	    		// Frees the previous sound before a new one is created. When nothing has played
	    		// yet, the null error is only logged.
	    		mGameSounds.release();
	        }
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        }
		    mGameSounds = MediaPlayer.create(getActivity(), R.raw.minus_point_v1);
		    mGameSounds.setLooping(false);
		    mGameSounds.start();
			videoView.setVideoURI(Uri.parse("android.resource://" +getActivity().getPackageName() + "/2131034143"));
			videoView.requestFocus();
			videoView.start();			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Ends a won round the same way as playLooser, but plays no sound and shows a different fixed
	 * clip.
	 */
	private void playWinner()
	{
		
		try
		{
			((Button) view.findViewById(R.id.btnStart)).setVisibility(View.VISIBLE);
		    clearTimerForBalls();
		    play = false;
	
			videoView.setVideoURI(Uri.parse("android.resource://" +getActivity().getPackageName() + "/2131034147"));
			videoView.requestFocus();
			videoView.start();			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	private void clearTimerForBalls()
	{
		try {
			// All four cancels share one try block. On the first call every field is still null,
			// so the first cancel throws, the exception is only logged and the rest are skipped.
			timer.cancel();
			timerTask.cancel();
			timerBall.cancel();
			timerTaskBall.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * An existing ball only gets a new animator at the given speed. A missing one is created with
	 * its tap handler, added hidden to its row, and then given an animator.
	 */
	void prepareBallAndAnimation(final int ballNumber, int speed) 
	{
		try
		{
			if(imgBalls[ballNumber] != null)
			{
				prepareAnimationsForBalls(ballNumber,speed);
				return;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			imgBalls[ballNumber] = new ImageView(getActivity());
			imgBalls[ballNumber].setImageResource(R.drawable.play_ball);
			imgBalls[ballNumber].setClickable(true);
			imgBalls[ballNumber].setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// A tap marks the ball idle and hides it, so the check in onAnimationEnd sees
					// it as caught and does not end the round.
					ballsAvailable[ballNumber] = true;
					imgBalls[ballNumber].setVisibility(View.GONE);
					try
				    {
			    		// The previous sound is released first so point sounds do not overlap. If
			    		// nothing has played yet, the exception is only logged.
			    		mGameSounds.release();
			        }
			        catch(Exception er)
			        {
			        	er.printStackTrace();
			        }
					// A new player is created for every tap and released on the next sound or in
					// onDestroy.
					mGameSounds = MediaPlayer.create(getActivity(), R.raw.plus_point_v1);
				    mGameSounds.setLooping(false);
				    mGameSounds.start();
				}
			});
			imgBalls[ballNumber].setVisibility(View.GONE);
			// Five balls per row: 0–4, 5–9, 10–14 and 15–19.
			if(ballNumber<5) 
			{
				layRow1.addView(imgBalls[ballNumber]);
			}
			else if( ballNumber<10)
			{
				layRow2.addView(imgBalls[ballNumber]);
			}
			else if( ballNumber<15)
			{
				layRow3.addView(imgBalls[ballNumber]);
			}
			else
			{
				layRow4.addView(imgBalls[ballNumber]);
			}
				
			
			prepareAnimationsForBalls(ballNumber, speed);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void prepareAnimationsForBalls(final int ballNumber, int speed)
	{
		// Moves the ball from half a screen above its row to one screen height below it. On a
		// 1920-pixel screen with speed 5000, that is -960 to 1920 over 5 seconds.
		movers[ballNumber] = ObjectAnimator.ofFloat(imgBalls[ballNumber], "translationY", -(height/2), height);
		movers[ballNumber].setDuration(speed);
		movers[ballNumber].addListener(new Animator.AnimatorListener(){
            public void onAnimationCancel(Animator animator) {
            }
 
            public void onAnimationEnd(Animator animator) {
            	if(play)
            	{
            		// A ball still marked busy when its fall ends was never tapped, so the round
            		// is lost. After a tap, onClick has already marked it idle.
            		if(!ballsAvailable[ballNumber])
            		{
            			playLooser();
            		}
            	}
            }
 
            public void onAnimationRepeat(Animator animator) {
            }
 
            public void onAnimationStart(Animator animator) {
            }
        });
	}
	
	/*
	 * END MECHANICS FOR FALLING BALLS  
	 */
	
	private void hideFunctionalitiesIfIncognito(View view) 
	{
		//show the score list in any way
		((ImageView) view.findViewById(R.id.btnScoreList)).setVisibility(View.VISIBLE);
	}
	
	/**
	 * A new anonymous token is requested only in single-player mode, and only when force is set,
	 * no token is stored, or the stored token's expiry (in milliseconds) is before the current UTC
	 * time. For example, a stored token that expired an hour ago triggers a request, while a valid
	 * one with force false does not.
	 */
	public void loginIncognito(boolean force)
	{
		 //Time for server request
         final Time tNow = new Time("UTC");
         // Current time in UTC milliseconds, compared with the stored token expiry.
         tNow.setToNow();         
         //check if a new incognito token is needed
        if( (force && diData.preferencesGetIfSinglePlayer()) || 
     	   (diData.preferencesGetIfSinglePlayer() && diData.preferencesGetToken().equals("")) || 
     	   ((!diData.preferencesGetToken().equals("")) && diData.preferencesGetIfSinglePlayer() && (diData.preferencesGetTokenExpireDate()<tNow.toMillis(true))))
     	{	 	    		    	
 	       // The server calls block, so they run on a new thread; the view updates are posted back
 	       // to the UI thread.
 	       Runnable runnable = new Runnable() {
 	            @Override
 	            public void run() {
 	            	try
 	            	{
 	        	 	   //get the hardware ID
                     	String android_id = Settings.Secure.getString(getActivity().getContentResolver(),
                                                           Settings.Secure.ANDROID_ID);
 	        	    	//get the token with this ID
                     	diData.serverGetTokenIncognito(android_id);
 	        	    	//get the country and the locale
             			String countryCode = getActivity().getApplicationContext().getResources().getConfiguration().locale.getCountry();
             			// A locale with an empty language and only a country gives the country's
             			// display name in the default locale, e.g. "ES" gives "Spain" on an
             			// English device.
             			Locale l = new Locale("", countryCode);
     						String countryName = l.getDisplayCountry();
     					
     					// The user is read, updated with the name "Me" and the device country,
     					// then read again after the update.
     					diData.serverGetUser();
     					diData.serverUpdateUser("", "Me", countryName, countryCode, "", 0);
     					diData.serverGetUser();
     					// run the update in main thread for update UI
                    	getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            	try 
 								{
     	    		    		// this action have to be in the main thread
     	    		    		changeVideoParams();
     	    					// Called after the server work so the bar shows the stored
     	    					// training points.
     	    					preparePoints(diData.preferencesGetTrainingPoints());
                            	} 
                            	catch (Exception e) 
                            	{
                            		e.printStackTrace();
                            	}
                            }
                        });
                    	//register for push notification
              			if (((MainTouchActivity) getActivity()).checkPlayServices()) {
                              ((MainTouchActivity) getActivity()).gcm = GoogleCloudMessaging.getInstance(getActivity());
                              ((MainTouchActivity) getActivity()).registerInBackground();
                           }
 	            	}
 	            	catch(Exception e)
 	            	{
 	            		e.printStackTrace();
 	            	}
 	            }
 	        };
 	        // Push registration runs on the same thread, after the token and user calls.
 	        new Thread(runnable).start();
     	}
        // The login buttons are hidden after the check, whether or not a request was started.
        authButton.setVisibility(View.GONE);
        btnLater.setVisibility(View.GONE);
	}
	
	 
	/**
	 * The bar colour follows level: 0 green, 1 orange, 2 red. points is used as a percentage
	 * weight for the filled part. For example, 30 gives the empty part weight 70 and the filled
	 * part weight 30.
	 */
	public void preparePoints(long points)
	{
		try 
		{
			//prepare the background color depending of difficulty level
			if(level==0)
			{
				layYesPoints.setBackgroundColor(getActivity().getResources().getColor(android.R.color.holo_green_light));		
			}
			else if(level==1)
			{
				layYesPoints.setBackgroundColor(getActivity().getResources().getColor(android.R.color.holo_orange_light));
			}
			else if(level==2)
			{
				layYesPoints.setBackgroundColor(getActivity().getResources().getColor(android.R.color.holo_red_light));
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		try 
		{
			// Zero or negative points leave the bar empty, and the kick button is shown at half
			// opacity until babePoked is true.
			if(points<=0)
			{
				//points = 0
				LinearLayout.LayoutParams paramsNO = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, Float.valueOf(100));
				layNoPoints.setLayoutParams(paramsNO);
				LinearLayout.LayoutParams paramsYES = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, Float.valueOf(0));
				layYesPoints.setLayoutParams(paramsYES);
				try
				{
					if (babePoked)
					{
						((ImageView) view.findViewById(R.id.btnKick)).setAlpha(1f);
					}
					else
					{
						((ImageView) view.findViewById(R.id.btnKick)).setAlpha(0.5f);				
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				//set points as in percentage total remaining points
				LinearLayout.LayoutParams paramsNO = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, Float.valueOf(100-points));
				// Full opacity once any points are earned.
				layNoPoints.setLayoutParams(paramsNO);
				LinearLayout.LayoutParams paramsYES = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, Float.valueOf(points));
				layYesPoints.setLayoutParams(paramsYES);
				((ImageView) getActivity().findViewById(R.id.btnKick)).setAlpha(1f);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	

	
	private void prepareJsonGestureRules()
	{
		try 
        {
			// If the text cannot be read, readFromFileSequence returns an empty string, parsing
			// throws, and warmupsequence keeps its previous value.
			warmupsequence = new JSONObject(readFromFileSequence());
        } catch (JSONException e) {
			e.printStackTrace();
        }
	}
	
	/**
	 * Loads nine fade animations and finds the fall layout.
	 */
	private void prepareGestureEngine(View view)
	{	
		animFade1 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeinandout1);
		animFade2 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeinandout2);
		animFade3 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeinandout3);
		animFade4 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeinandout4);
		animFade5 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeinandout5);
		animFade6 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeinandout6);
		animFade7 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeinandout7);
		animFade8 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeinandout8);
		animFade9 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeinandout9);
		// With fillAfter, each fade keeps its final state instead of snapping back when it ends.
		animFade1.setFillAfter(true);
		animFade2.setFillAfter(true);
		animFade3.setFillAfter(true);
		animFade4.setFillAfter(true);
		animFade5.setFillAfter(true);
		animFade6.setFillAfter(true);
		animFade7.setFillAfter(true);
		animFade8.setFillAfter(true);
		animFade9.setFillAfter(true);
		layFall = (LinearLayout) view.findViewById(R.id.layFall);
	}
	
	private void prepareLayoutsAndButtons(View view)
	{
		try 
		{
		//login button later, splash, bubble
		btnLater = (Button) view.findViewById(R.id.btnLater);
		
		laySplash = (LinearLayout) view.findViewById(R.id.splash);
		animSplash = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
		animSplash.setFillAfter(true);
		
		animBubble = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
		animBubble.setFillAfter(true);
		
		// The bubble starts fully opaque; its fade is attached here but not started.
		layBubble = (LinearLayout) view.findViewById(R.id.layBubble);
		layBubble.setAlpha(1f);
		layBubble.setAnimation(animBubble);
		
		txtCount = (TextView) view.findViewById(R.id.txtCount);
		
		txtPointsEarned = (TextView) view.findViewById(R.id.txtPointsEarned);
		
		// inbox
		btnInbox = (RelativeLayout) view.findViewById(R.id.btnInbox);
		btnInboxText = (TextView) view.findViewById(R.id.btnInboxText);
		btnInbox.setVisibility(View.GONE);
		// btnInbox and btnInboxText are found first, because the thread started here writes to
		// them once the server answers.
		setInboxButton();
		
		// The two weighted halves of the points bar that preparePoints resizes.
		layNoPoints = (LinearLayout) view.findViewById(R.id.layNoPoints);
		layYesPoints = (LinearLayout) view.findViewById(R.id.layYesPoints);
		
		// Clip ids compared in onPrepared to decide when canPlay can be set true again.
		faceMovie = R.raw.wi_vanesapokebelly_v1;  				 
		bellyMovie = R.raw.wi_vanesabellyslide_v1; 
		shakeMovie = R.raw.wi_vanesaearthquake_v1;
		helpMovie = R.raw.help_main;
		loopMovies = new int[]{R.raw.wl_vanesablinksh_v1, R.raw.wp_vanesawaves_v1, R.raw.wl_vanesaneckstretch_v1, R.raw.wl_vanesasockcheck_v1};
				
	    //debug screen
	    textPattern = (TextView) view.findViewById(R.id.textPattern);
	    // All lookups share one try block, so if one view is missing, the fields after it stay
	    // unset.
	    textPattern.setText(patternToDraw);
	} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Sets the start clip (a fixed raw id) and installs the completion and prepared listeners that
	 * drive clip changes and reset canPlay.
	 */
	private void prepareVideoView(final View view)
	{
		try
		{
			videoView = (MyVideoView) view.findViewById(R.id.videoView);		
			videoView.setVideoURI(Uri.parse("android.resource://" +getActivity().getPackageName() + "/2131034150"));
			videoView.requestFocus();
	        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
	        {
				public void onCompletion(MediaPlayer mp) 
				{   
		           //free memory
		        	try 
					{
						// The display is detached, the player reset and the same surface attached
						// again, so the next setVideoURI starts from a clean player.
						mp.setDisplay(null);
		        	    mp.reset();  				        
				        SurfaceView sf = (SurfaceView) view.findViewById(R.id.videoView); 
				        mp.setDisplay(sf.getHolder());
					} 
		           catch (Exception e) 
					{
		        		e.printStackTrace();
					}
		        
		            try 
					{
						System.gc();
			        	// Completion picks the next clip: during a round, the next exercise; with
			        	// canPlay false, the base pose; otherwise, after a loop or shake clip, the
			        	// base pose.
			        	if(play) //change to a new movement
			            {	            
			            	changeVideo();
			            } 
			        	else if(!canPlay) //change to base pose
			            {	
			            	try 
				            {	            		
				            	videoView.stopPlayback();
				            } catch (Exception e) 
				            {
				            	e.printStackTrace();
				            }
			            	// The view's smiling flag picks which of two base-pose clips to show.
			            	if(videoView.smiling)
			            	{
			            		videoView.setVideoURI(Uri.parse("android.resource://" +getActivity().getPackageName() + "/2131034145"));
			            	}
			            	else
			            	{
			            		videoView.setVideoURI(Uri.parse("android.resource://" +getActivity().getPackageName() + "/2131034144"));
			            	}
			            	videoView.requestFocus();
			            	videoView.start();
			            	basePosePlay = true;
			            }
			            else //back to base pose after a loop or shake movie
			            {
			            	// A finished loop or shake clip returns to the base pose once; when
			            	// the flag is not set, nothing new starts.
			            	if(basePosePlayAfter)
			            	{
			            		basePosePlayAfter = false;
			            		try 
					            {	            		
					            	videoView.stopPlayback();
					            } catch (Exception e) 
					            {
					            	e.printStackTrace();
					            }
			            		if(videoView.smiling)
			            		{
			            			videoView.setVideoURI(Uri.parse("android.resource://" +getActivity().getPackageName() + "/2131034145"));
			            		}
			            		else
			            		{
			            			videoView.setVideoURI(Uri.parse("android.resource://" +getActivity().getPackageName() + "/2131034144"));
			            		}
			            		videoView.requestFocus();
			            		videoView.start();
			            	}
			            }
			        	// Reopened after every completion, so the loop and shake clips can start
			        	// again.
			        	canPlay = true;
		            } catch (Exception e) 
					{
		            	canPlay = true;
		            	e.printStackTrace();
					}
				}
	        });
	 		 videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			     public void onPrepared(MediaPlayer mediaPlayer) 
			     {
			    	 try
			    	 {
				    	 // Face and belly clips, and any base pose started by the completion
				    	 // listener, make canPlay true once they are prepared. currentMovie is
				    	 // also checked against the loop clips.
				    	 if((currentMovie == faceMovie) 
				    			 || (currentMovie == bellyMovie) 
				    			 || basePosePlay)
			             {
				    		basePosePlay = false;
				    		canPlay = true;
			             }
				    	 else
				    	 {
				    		for (int i = 0;  i<loopMovies.length; i++) 
					    	{
				    			if(currentMovie == loopMovies[i])
				    			{	 	
									canPlay = true;
								    return;
				    			}
							}
				    	 }
			    	 }
			    	 catch (Exception e)
			    	 {
			    		 canPlay = true;
			    		 e.printStackTrace();
			    	 }
			     }
			 });
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public void setInboxButton()
	{
		try
		{
			Runnable runnable = new Runnable() {
	            @Override
	            public void run() {
	            	try
	            	{
	            		// If either server call fails, the UI step still runs and shows the counts
	            		// held from before.
	            		hasChallenge = diData.serverGetChallenges();
	            		hasReplay = diData.serverGetReplays();

	        		} catch (Exception e) 
	  	            {
	  	            	e.printStackTrace();
	  	            }
	            	try
    		    	{
	            		getActivity().runOnUiThread(new Runnable() {
    	                    @Override
    	                    public void run() {
    	                    	try 
    	                    	{
				            		// The badge shows the sum of both counts, e.g. 2 challenges
				            		// and 1 replay give "3"; with both at zero the button is
				            		// hidden.
				            		if(hasChallenge >0 || hasReplay>0)
		            				{
				            			btnInbox.setVisibility(View.VISIBLE);
					            		btnInboxText.setText(("" + (hasReplay + hasChallenge)));
		            				}
				            		else
				            		{
		            					btnInbox.setVisibility(View.GONE);
				            		}
    	                    	} 
    	                    	catch(Exception e)
    	                    	{
    	                    		e.printStackTrace();
    	                    	}
    	                    }
    	                });
    		    	} 
    	            catch(Exception e)
    	            {
    	            	e.printStackTrace();
    	            }
	            }
	        };
	        new Thread(runnable).start();
	}
	catch (Exception e) 
	{
		e.printStackTrace();
	} 
			
	}
	
	/**
	 * Reads the whole raw resource one byte at a time into a growing buffer and decodes it with
	 * the platform's default charset. Any failure gives an empty string.
	 */
	private String readFromFileSequence() 
    {
		String s;
        try 
        {
            InputStream in_s = getResources().openRawResource(R.raw.warmupsequence);
            BufferedInputStream bis = new BufferedInputStream(in_s);
            ByteArrayBuffer baf = new ByteArrayBuffer(50);

        int current = 0;
        try {
            // An IOException part way through keeps the bytes read so far, and the stream is still
            // closed.
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        bis.close();
     
        byte[] myData = baf.toByteArray();
        s = new String(myData);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			s = "";
		}
        return s;
    }
	
	/*
	 * START MOVIMENT PARAMETERIZED
	 */
	
	public void changeVideo()
	{
        // Only runs during a round. The clip is played, its repetition scored, and the counter
        // raised before changeNextVideoParams checks whether the entry is finished.
        if(play)
        {
			try 
			{
				videoView.setVideoURI(Uri.parse("android.resource://" +getActivity().getPackageName() + "/" + currentMovie));
		        videoView.start();
		        // Runs before the counter is raised, so the first repetition scores
		        // currentPoints[0].
		        updateTrainingPoints(true);
		        currentMovieCount++;
		        changeNextVideoParams();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
        }
	}
	

	/**
	 * With add, the current repetition's points go to the server if the counter is inside
	 * currentPoints. Without add, a penalty is sent at level 1 when the sequence index is above 1,
	 * or at any index at level 2, and the sequence then restarts from entry 0 at level 1. In every
	 * case the bar is refreshed on the UI thread.
	 */
	private void updateTrainingPoints(final boolean add)
	{
		try
		{
			// The counter is copied before the thread starts, because changeVideo raises
			// currentMovieCount right after this call.
			final int currentMovieCounter = currentMovieCount;
			Runnable runnable = new Runnable() {
	            @Override
	            public void run() {
	            	if(add)
	            	{
	            		// A counter past the end of the array only gets logged, so no points are
	            		// sent.
	            		if(currentMovieCounter < currentPoints.length)
	    				{
	    					diData.serverSetTrainingPoints(currentPoints[currentMovieCounter], false);
	    				}
	    				else
	    				{
	    					Log.e(TAG, ("currentMovieCounter " + currentMovieCounter));
	    				}
	            		
	            	}
	            	else
	            	{
	            		if(level == 1 && currentSequenceIndex >1)
	            		{
	            			// Penalty at level 1: with index 4, maxMovieCount 3 and counter 2,
	            			// that is -((4-1)*3 + 2) = -11.
	            			diData.serverSetTrainingPoints( -(((currentSequenceIndex-1)*maxMovieCount)+(currentMovieCounter*1)), false);
	            			try
	    					{
			        			level = 1;
			        			currentSequenceIndex = 0;
			        			currentMovieCount = 0;
			        			maxMovieCount = warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getInt("repeatCount");
			        			currentMovie = getResourceFromName(warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getString("clipName"));
			        			patternToDraw = warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getString("gesture");
			        			currentPoints =  new int[maxMovieCount];
			        			for( int i = maxMovieCount - 1; i>=0; i--)
			        			{
			        				currentPoints[i] = 1;
			        			}
			       			
			   					textPattern.setText( patternToDraw + " : " + pattern);
			       			 //update index
			       			 currentSequenceIndex = (currentSequenceIndex + 1)%10;
		    				} 
		    				catch (JSONException e) 
		    				{
		    					e.printStackTrace();
		    				}
	            		}
	            		else if(level == 2)
	            		{
	            			// Level 2 also subtracts maxMovieCount*10: with index 4, maxMovieCount
	            			// 3 and counter 2, that is -11 - 30 = -41.
	            			diData.serverSetTrainingPoints( -(((currentSequenceIndex-1)*maxMovieCount)+(currentMovieCounter*1)) -  (maxMovieCount*10), false);
	            			try
	    					{
			        			level = 1;
			        			currentSequenceIndex = 0;
			        			currentMovieCount = 0;
			        			maxMovieCount = warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getInt("repeatCount");
			        			currentMovie = getResourceFromName(warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getString("clipName"));
			        			patternToDraw = warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getString("gesture");
			        			currentPoints =  new int[maxMovieCount];
			        			for( int i = maxMovieCount - 1; i>=0; i--)
			        			{
			        				currentPoints[i] = 1;
			        			}
			       			
			   					textPattern.setText( patternToDraw + " : " + pattern);
			       			 //update index
			       			 currentSequenceIndex = (currentSequenceIndex + 1)%10;
		    				} 
		    				catch (JSONException e) 
		    				{
		    					e.printStackTrace();
		    				}
	    				}
	            	}
	            	
	            	 // run the update in main thread for update UI
	            	getActivity().runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                    	preparePoints(diData.preferencesGetTrainingPoints());
	                    }
	                });
	            }
	        };
	        new Thread(runnable).start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
    //video change conf
    public void changeVideoParams()
    {
		   // Resets the game to level 0, loads entry 0 of clipSequence, sets each repetition to 1
		   // point and updates the debug text. The next index becomes 1, so entry 1 is the next
		   // one loaded.
		   try 
		   {
			   diData.preferencesGetTrainingPoints();
			   level = 0;
			   currentSequenceIndex = 0;
			   currentMovieCount = 0;
			   maxMovieCount = warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getInt("repeatCount");
			   currentMovie = getResourceFromName(warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getString("clipName"));
			   patternToDraw = warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getString("gesture");
			   currentPoints =  new int[maxMovieCount];
			   for( int i = maxMovieCount - 1; i>=0; i--)
			   {
				   currentPoints[i] = 1;
			   }
			   
				  // After this, currentSequenceIndex goes from 0 to 1 and cycles through 0–9 after
				  // that.
				  textPattern.setText( patternToDraw + " : " + pattern);
				  //update index
				  currentSequenceIndex = (currentSequenceIndex + 1)%10;
		   		}
			   catch(JSONException je)
			   {
				   je.printStackTrace();
			   }
    }
	
    /**
     * Does nothing until the current entry has played repeatCount times; it then reports the
     * finished entry, loads the entry at currentSequenceIndex and moves the index on.
     */
    public void changeNextVideoParams()
    {
		if(currentMovieCount >= maxMovieCount)
		{
			try 
			{
				try
				{
					// The index already points past the finished entry. Index 0 means entry 9 just
					// ended, reported as level*10 + 9; otherwise entry index-1 ended. For example,
					// level 1 with index 3 reports "level12".
					if(currentSequenceIndex == 0)
					{
						try 
						{
							JSONObject props = new JSONObject();
					        props.put("type", (((level)*10)+9) + " completed");
					        mMixpanel.track(("level"+(((level)*10)+9)), props);
						} catch (Exception e) 
						{
							e.printStackTrace();
						}
			       	}
					else
					{
						try 
						{
							JSONObject props = new JSONObject();
					        props.put("type", (((level)*10)+currentSequenceIndex-1) + " completed");
					        mMixpanel.track(("level"+(((level)*10)+currentSequenceIndex-1)), props);
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// Starts counting repetitions of the newly loaded entry.
				currentMovieCount = 0;
				maxMovieCount = warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getInt("repeatCount");
				currentMovie = getResourceFromName(warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getString("clipName"));
				patternToDraw = warmupsequence.getJSONArray("clipSequence").getJSONObject(currentSequenceIndex).getString("gesture");
				currentPoints =  new int[maxMovieCount];
				for( int i = maxMovieCount-1; i>=0; i--)
				{
					currentPoints[i] = 1;
				}
				
				textPattern.setText( patternToDraw + " : " + pattern);
				
				//set next difficulty after a full sequence of 10 movements
				if(currentSequenceIndex == 0)
				{
		       	 	// Reached when the index has wrapped to 0, after a full pass through 10
		       	 	// entries. Level 0 starts balls every 1.5 s falling in 5 s, level 1 every 1 s
		       	 	// in 4 s, and level 2 every 0.5 s in 2 s, after which playWinner stops the
		       	 	// round.
		       	 	if(level == 0)
                	{
		       	 		setTimerForBalls(1500);
                    	for (int i = 0; i < imgBalls.length; i++) {
    						ballsAvailable[i] = true;
    						prepareBallAndAnimation(i, 5000);
                    	}
                	}
                    else if(level == 1)
                    {
                    	setTimerForBalls(1000);
                    	for (int i = 0; i < imgBalls.length; i++) {
    						ballsAvailable[i] = true;
    						prepareBallAndAnimation(i, 4000);
                    	}
                    }
                    else if(level == 2)
                    {
                    	setTimerForBalls(500);
                    	for (int i = 0; i < imgBalls.length; i++) {
    						ballsAvailable[i] = true;
    						prepareBallAndAnimation(i, 2000);
                    	}
                    }
                    // playWinner runs after the level 2 timer is set, and its clearTimerForBalls
                    // stops that timer.
                    if(level == 2)
                    {
                    	playWinner();
                    }
	        		 // The level wraps from 2 back to 0.
	        		 level = (level + 1)%3; 
		        }   																																		 
				//update index
				currentSequenceIndex = (currentSequenceIndex + 1)%10;
				
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
    }
	
    /**
     * Plays the next idle loop clip only when canPlay allows it, and sets basePosePlayAfter so the
     * completion listener returns to the base pose.
     */
    public void changeNextLoopVideo()
    {
		if(canPlay)
		{		
			try
			{
				basePosePlayAfter = true;				
				videoView.setVideoURI(Uri.parse("android.resource://" +getActivity().getPackageName() + "/" + loopMovies[loopCount]));
		        videoView.start();
		        // With four loop clips, loopCount cycles 0, 1, 2, 3, 0.
		        loopCount = (loopCount + 1) % loopMovies.length;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
    }
	
	private int getResourceFromName(String movieName)
	{
		int resourceId = R.raw.we_vanesaballbumkick_v1; //standard movement
		// Resource names have the form "package:raw/entry", so the lowercased clip name is
		// compared with each known clip's full name; for example "Abc" becomes
		// "com.cybefen.hotkicksapp:raw/abc". A name that matches none gives the standard clip.
		String resourceName = "com.cybefen.hotkicksapp:raw/" + movieName.toLowerCase();
		if(resourceName.equals(getResources().getResourceName(R.raw.we_vanesaballbumkick_v1)))
		{
			resourceId = R.raw.we_vanesaballbumkick_v1;
		}
		else if(resourceName.equals(getResources().getResourceName(R.raw.we_vanesastretchthigh_v1)))
		{
			resourceId = R.raw.we_vanesastretchthigh_v1;
		}
		else if(resourceName.equals(getResources().getResourceName(R.raw.we_vanesastretchleg_v1)))
		{
			resourceId = R.raw.we_vanesastretchleg_v1;
		}
		else if(resourceName.equals(getResources().getResourceName(R.raw.we_vanesaballkickscreen_v1)))
		{
			resourceId = R.raw.we_vanesaballkickscreen_v1;
		}
		else if(resourceName.equals(getResources().getResourceName(R.raw.we_vanesaballkneekicks_v1)))
		{
			resourceId = R.raw.we_vanesaballkneekicks_v1;
		}
		else if(resourceName.equals(getResources().getResourceName(R.raw.we_vanesabumkicks_v1)))
		{
			resourceId = R.raw.we_vanesabumkicks_v1;
		}
		else if(resourceName.equals(getResources().getResourceName(R.raw.we_vanesaskipping_v1)))
		{
			resourceId = R.raw.we_vanesaskipping_v1;
		}
		else if(resourceName.equals(getResources().getResourceName(R.raw.we_vanesastretchchest_v1)))
		{
			resourceId = R.raw.we_vanesastretchchest_v1;
		}
		else if(resourceName.equals(getResources().getResourceName(R.raw.we_vanesastretchhipsback_v1)))
		{
			resourceId = R.raw.we_vanesastretchhipsback_v1;
		}
		else if(resourceName.equals(getResources().getResourceName(R.raw.we_vanesastretchhipsfront_v1)))
		{
			resourceId = R.raw.we_vanesastretchhipsfront_v1;
		}
		return resourceId;
			
	}
	
    /*
     * START FACEBOOK LOGIN
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The status callback is a field initialized when the fragment is constructed, so it
        // already exists when the helper is built here.
        super.onCreate(savedInstanceState);
        uiHelper = new UiLifecycleHelper(getActivity(), callback);
        uiHelper.onCreate(savedInstanceState);
    }
    
    /**
     * When the session is open, the login buttons are hidden, a sync runnable is built, the token
     * is stored if needed, and a /me request is made; its callback starts the sync. When the
     * session is closed, the buttons are shown again.
     */
    private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
        	authButton.setVisibility(View.GONE);
            btnLater.setVisibility(View.GONE);
            
            // The runnable reads fbName and fbAvatar, which the /me callback sets before it starts
            // the thread.
            runnableLoginFB = new Runnable() {
 	            @Override
 	            public void run() {
 	            	try
 	            	{    	    		
 	    	    		if(newFacebookToken || diData.preferencesGetIfSinglePlayer() || diData.preferencesGetName().equals("")) //update name/avatar/country
 	    	    		{
 	    	    			//get the country and the locale
 	    	    			String countryCode = getActivity().getApplicationContext().getResources().getConfiguration().locale.getCountry();
 	    	    			Locale l = new Locale("", countryCode);
 	    						String countryName = l.getDisplayCountry();
 	    						fbCountryName = countryName;
	 	    	    			fbCountryCode = countryCode;
 	    						
 	    						// The server token is fetched with the stored Facebook token and
 	    						// expiry before the user is read, updated, friends imported and
 	    						// the user read again.
 	    						diData.serverGetTokenFacebook(diData.preferencesGetFacebookToken(), diData.preferencesGetTokenFacebookExpireDate());
								diData.serverGetUser();
								// The stored timezone is converted to int through its string form.
								fbTimezone =  Integer.valueOf(String.valueOf(diData.preferencesGetTimezone()));
 	    						
 	    						diData.serverUpdateUser(diData.preferencesGetFacebookId(),fbName,fbCountryName, fbCountryCode,fbAvatar,fbTimezone);
 	    						diData.serverImportFriends();
 	    						diData.serverGetUser();
 	    					// run the update in main thread for update UI
   	                    	getActivity().runOnUiThread(new Runnable() {
	 	                            @Override
	 	                            public void run() {
 	                            	try 
								{
 		    		    		// this action have to be in the main thread
 		    		    		changeVideoParams();
 		    					preparePoints(diData.preferencesGetTrainingPoints());
 	                            } 
 	                            catch (Exception e) 
 	                            {
 	                            	e.printStackTrace();
 	                            }
	 	                            }
	 	                        });
 	    	    		}
 	    	    		//register for push notification
		              	if (((MainTouchActivity) getActivity()).checkPlayServices()) {
		                      ((MainTouchActivity) getActivity()).gcm = GoogleCloudMessaging.getInstance(getActivity());
		                      ((MainTouchActivity) getActivity()).registerInBackground();
		                	}
		                	
 	            	}
 	            	catch(Exception e)
 	            	{
 	            		e.printStackTrace();
 	            	}
 	            }
 	        };
            
            // Compares the session token with the stored one. This runs before the token is stored
            // below, so a changed token is caught.
            newFacebookToken = !Session.getActiveSession().getAccessToken().equals(diData.preferencesGetFacebookToken());
            // Same condition the runnable checks. The token and its expiry in milliseconds are
            // stored before the sync reads them.
            if(newFacebookToken || diData.preferencesGetIfSinglePlayer() || diData.preferencesGetName().equals("")) //update name/avatar/country
 	    	{
	           diData.preferencesSetFbToken(Session.getActiveSession().getAccessToken(), session.getExpirationDate().getTime());
 	    	}
            
            // make request to the /me API
            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
    			// callback after Graph API response 
    			@Override
    			public void onCompleted(GraphUser user, Response response) {
    				// A callback for a session that is no longer active, or one without a user, is
    				// ignored and starts no sync.
    				if (session == Session.getActiveSession() && user!=null) {
    					diData.preferencesSetFacebookId(user.getId());
    					fbName = user.getName();
    					fbAvatar = diData.facebookGetPictureFromId(user.getId());
    					new Thread(runnableLoginFB).start();
    				}
    				if(response.getError() != null){
    				}
    			}
    		});
            // Runs asynchronously; the sync thread starts only from the callback.
            request.executeAsync();
    		
        } else if (state.isClosed()) {
            authButton.setVisibility(View.VISIBLE);
            btnLater.setVisibility(View.VISIBLE);
        }	
    }
    
    /**
     * Passes every session state change on to onSessionStateChange.
     */
    private Session.StatusCallback callback = 
    	    new Session.StatusCallback() {
    	    public void call(Session session, 
    	            SessionState state, Exception exception) {
    	        onSessionStateChange(session, state, exception);
    	    }
    };
    
    /**
     * Rebuilt on every open-state change and started from the /me callback.
     */
    Runnable runnableLoginFB;
    
    /**
     * Registers the sensor again, replays the current session state so the login buttons match it,
     * and starts an idle loop clip. All of this shares one try block.
     */
    @Override
    public void onResume() {
        super.onResume();
        try
        {
        	// Shake detection runs only while the screen is shown; onPause stops it.
        	mSensorManager.registerListener(mSensorListener, mSensorManager
        			.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
        			SensorManager.SENSOR_DELAY_NORMAL);
        	Session session = Session.getActiveSession();
    		if (session != null &&
    		       (session.isOpened() || session.isClosed()) ) {
    		    // Only open or closed sessions are replayed; any other state leaves the buttons as
    		    // they are.
    		    onSessionStateChange(session, session.getState(), null);
    		}
    		// The score list button is shown on every resume.
    		hideFunctionalitiesIfIncognito(view);
    		mainActivity = getActivity();
    		changeNextLoopVideo();
            uiHelper.onResume();
			}	catch(Exception e)
			{
				e.printStackTrace();
			}
    }
    
    
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes both to the helper and to the active session, which finishes a pending
        // login.
        uiHelper.onActivityResult(requestCode, resultCode, data);    
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
        Session session = Session.getActiveSession();
        // After a successful login, the user's id, name, avatar, country and timezone are
        // collected from /me and sent to the server on a new thread.
        if(session.isOpened())    
        {
        	Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
                @Override
                public void onCompleted(final GraphUser user, Response response) 
                {
                	if (user != null)
                	{
	 	                	try
	 	                	{    		                		
		              			//get the country and the locale
    							String countryCode = getActivity().getApplicationContext().getResources().getConfiguration().locale.getCountry();
    							Locale l = new Locale("", countryCode);
									String countryName = l.getDisplayCountry();
	              			diData.preferencesSetFacebookId(user.getId());
	            			fbName = user.getName();
	            			fbAvatar = diData.facebookGetPictureFromId(user.getId());
	            			  fbCountryName = countryName;
		      					fbCountryCode = countryCode;
		      						// A fractional timezone keeps its whole hours; a missing one
		      						// is 0.
		      						fbTimezone =  (int) user.getInnerJSONObject().optDouble("timezone", 0);       	
		  						
		  						// The server update blocks, so it runs off the main thread with
		  						// the values just stored in the fields.
		  						Runnable runnable = new Runnable() {
	 	 	 	 	 	            @Override
	 	 	 	 	 	            public void run() {
	 	 	 	 	 	            	
	 	 	 	 	 	            	try
	 	 	 	 	 	            	{
	                        			diData.serverUpdateUser(diData.preferencesGetFacebookId(),fbName,fbCountryName, fbCountryCode,fbAvatar, fbTimezone);         			
	 	 	 	 	 	            	}
	 	 	 	 	 	            	catch(Exception e)
	 	 	 	 	 	            	{
	 	 	 	 	 	            		e.printStackTrace();
	 	 	 	 	 	            	}
	 	 	 	 	 	            }
	 	 	 	 	 	        };
	 	 	 	 	 	        new Thread(runnable).start();
	 	                	}
	                	
	 	                	catch(Exception e)
	 	                	{
	 	                		e.printStackTrace();
	 	                	}
                	}
                	}
            }).executeAsync();
        }
    }


    @Override
    public void onPause() 
    {
        super.onPause();
        // Stops shake detection while the screen is not in front; onResume registers it again.
        mSensorManager.unregisterListener(mSensorListener);
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        try
		{
        	// The tap and lose sounds are released here, since each is only released when the next
        	// one is created.
        	if(mGameSounds != null)
        	{
                mGameSounds.release();
        	}
    		// The splash fade must not run once the screen is gone.
    		timerForSplash.cancel();
    		// Stops the ball timers so no more ticks post work to a destroyed screen.
    		clearTimerForBalls();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }
    
    /*
     * END FACEBOOK LOGIN
     */

	/*
	 * START GESTURES RECOGNITION - PHISICALY
	 */
	//Shake detection
	private SensorManager mSensorManager;

	/**
	 * Computes the acceleration magnitude, takes its change from the last reading and keeps a
	 * decaying sum. At rest the magnitude stays near 9.81, the delta near 0, and the sum decays
	 * toward 0. A jolt to about 17 gives a delta near 7.2, which passes the threshold of 6 and
	 * starts the shake clip if canPlay allows.
	 */
	private final SensorEventListener mSensorListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent se) {
			try 
			{
				float x = se.values[0];
				float y = se.values[1];
				float z = se.values[2];
				mAccelLast = mAccelCurrent;
				mAccelCurrent = (float) Math.sqrt((double) (x * x + y * y + z
						* z));
				float delta = mAccelCurrent - mAccelLast;
				mAccel = mAccel * 0.9f + delta; // perform low-cut filter
				
				if (Math.abs(mAccel) > fShakeDelta ) 
				{
												
					// The shake clip sets basePosePlayAfter so the completion listener returns to
					// the base pose.
					if(canPlay)
					{
		            	basePosePlayAfter = true;            	
		            	videoView.setVideoURI(Uri.parse("android.resource://" +getActivity().getPackageName() + "/" +shakeMovie));
			            videoView.start();
					}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
}
