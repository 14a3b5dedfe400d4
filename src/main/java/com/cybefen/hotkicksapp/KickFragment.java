/*
 * Runs a penalty-kick screen: an idle clip loops while the shooter's and defender's names and
 * avatars are filled in from stored preferences, and tapping the left or right zone starts a kick.
 * A kick runs on several timers. After 200 ms the shot clip starts and didKick is set, and a
 * recording-and-shoot call reports back through the handler. A loudness poll swaps the passion
 * image every 500 ms, and at 5500 ms the mic is hidden and the volume restored. The host activity
 * finishes once both finishPlay (shot clip ended) and finishUpload (handler result 1) are true,
 * whichever comes second. Handler results 2 and 3 instead show an invite dialog or an error toast.
 */
package com.cybefen.hotkicksapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class KickFragment extends Fragment {
	private ImageView imgDefenderAvatar, imgShooterAvatar,imgRecord,imgPassion;
	private LinearLayout layL, layR;
	private Animation animFade1;
	private TextView textShooter,textDefender;
	public DataInterface diData;
	public UiLifecycleHelper uiHelper;
	public MyVideoView videoView;
	/**
	 * timerForDecibel is cancelled and nulled both by the handler, on any positive result, and in
	 * onDestroy; the other three are created per kick in playKick and kick.
	 */
	public Timer timerForVideo,timerForRecording,timerAfterRecording,timerForDecibel;
	private Handler handler;
	private View view;
	
	public Runnable runnableDefender, runnableShooter;
	/**
	 * Written on background threads by the avatar runnables, then read on the UI thread. The
	 * bExistUrl flags say whether a URL lookup succeeded, and gate the download.
	 */
	private String defenderAvatarUrl = "", shooterAvatarUrl = "";
	private boolean bExistUrl1, bExistUrl2;
	/**
	 * didKick switches the completion listener from looping the idle clip to ending playback, and
	 * makes onPrepared mute the clip and hide the kick zones.
	 */
	public boolean didKick=false;
	/**
	 * Each of the two finish flags is set on the UI thread by its own event, and each setter
	 * checks both, so the activity finishes only after the clip has ended and the upload has
	 * succeeded.
	 */
	private boolean finishPlay=false;
	private boolean finishUpload=false;
	public boolean bFinished = false;
	/**
	 * amplitude is the newest microphone reading and lastDecibel the previous one; the poll
	 * compares them to pick the passion image.
	 */
	private double amplitude=0,lastDecibel=0;
	
	public static final int REQUEST_CODE = 123;
	/**
	 * Results with this request code are handed to uiHelper, not handled by the play-style logic
	 * in onActivityResult.
	 */
	public static final int REAUTH_ACTIVITY_CODE = 100;
	
	MixpanelAPI mMixpanel;

	
	

	@Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        view = inflater.inflate(R.layout.activity_kick, container, false);
	        
	        diData = new DataInterface(getActivity().getApplicationContext());
	        // Play style 0 hands over to VanessaActivity: this activity finishes and the new one
	        // is started, though the rest of this method still runs.
	        if(diData.preferencesGetPlayStyle()==0)
	        {
	        getActivity().finish();
			Intent myIntent = new Intent(getActivity(), VanessaActivity.class);
			startActivity(myIntent);
	        }
	       
	      
	        
	       
	        try
			{
				// The device's ANDROID_ID is the Mixpanel identity. Failures here are only logged,
				// and every later track call sits in its own try block.
				String id =  Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID); 
				mMixpanel =  MixpanelAPI.getInstance(getActivity(),"YOUR_MIXPANEL_TOKEN");
				mMixpanel.identify(id);
			}catch (Exception e) {e.printStackTrace();}
	       
	       
			
	        
	        
	        
	        
	        didKick=false;
	        
	        // uiHelper receives the Facebook session callback; onCreate passes it the saved state.
	        uiHelper = new UiLifecycleHelper(getActivity(), callback);
	        uiHelper.onCreate(savedInstanceState);
	        diData=new DataInterface(getActivity());
	        
	        // Order matters: prepareLayoutsAndButtons finds the image views that
	        // prepareNamesAndAvatars then fills, and the video view must be bound and prepared
	        // before start.
	        prepareLayoutsAndButtons(view);
	        prepareNamesAndAvatars(view);
	        prepareVideoView(view);
	        videoView.start();
	        // With no opponent stored yet, this runs the click handling attached to the defender
	        // avatar.
	        if(diData.preferencesGetOpponentId().equals(""))
	        imgDefenderAvatar.performClick();

	        prepareHandler();
	        // The root view is cast to LinearLayout, so this relies on the layout's root being
	        // one.
	        changeFonts((LinearLayout)view);
	        
	        // The flag is saved before the help screen opens, so help appears only on the first
	        // kick screen ever shown.
	        if(!diData.preferencesGetNotFirstKick())
	        {
	        	diData.preferencesSetNotFirstKick(true);
	        	playHelp();
	        }
	        

	        return view;
	    }
	
	/**
	 * Logs a "help" event tagged "penalty" to Mixpanel, then opens KickHelpActivity on top of this
	 * screen.
	 */
	public void playHelp()
	{
		
		try
		{
			JSONObject properties = new JSONObject();
			properties.put("type", "penalty");
			mMixpanel.track("help", properties);
		}catch (Exception e) {e.printStackTrace();}
		
		Intent myIntent2 = new Intent(getActivity(), KickHelpActivity.class);
		startActivity(myIntent2);
	}
	
	private void prepareVideoView(View view)
	{
		try
		{
			
			videoView=(MyVideoView)view.findViewById(R.id.videoView);
			// The android.resource URI combines the package name with the raw resource id of the
			// idle clip.
			videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.standard));
			
			videoView.setOnCompletionListener( new MediaPlayer.OnCompletionListener(){

		        @Override
		        public void onCompletion(MediaPlayer mp) {
		        	
		        	
		        	try
		        	{
		        		
		        		// Detaches the display and resets the MediaPlayer to its idle state, then
		        		// attaches the view's surface holder again before the next clip is set.
		        		mp.setDisplay(null);
		        		mp.reset();
		        		mp.setDisplay(((SurfaceView)view.findViewById(R.id.videoView)).getHolder());
		        		
		        	}
		        	catch(Exception e){e.printStackTrace();}
		        	
		        	
		        	try
		        	{
		        		// After a kick, the end of the shot clip stops playback and marks
		        		// finishPlay. The activity closes here only if the handler has already
		        		// reported a finished upload.
		        		if(didKick)
		        		{
		        			videoView.stopPlayback();
		        			finishPlay=true;
		        			if(finishPlay && finishUpload){getActivity().finish();}
		        		}
		        		else
		        		{
		        			// Keep looping the idle video until the player kicks
		        			videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.standard));
		        			videoView.start();
		        		}
		        		
		        	}
		        	catch(Exception e){e.printStackTrace();}
		           
		        }
		    }
		);
			
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mediaPlayer) {
						
						// When preparation happens after didKick is set, the clip plays silent
						// unless a wired headset is on; timerAfterRecording sets volume 100 again
						// at 5500 ms.
						if(didKick)
						{
							videoView.setPlayer(mediaPlayer);
			        		 AudioManager am = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			        		 if(!am.isWiredHeadsetOn())
			        		    videoView.setVolume(0);
							// Alpha 0 hides both kick zones for the rest of the shot.
							layL.setAlpha(0);
			        		layR.setAlpha(0);
						}
					

					}
					
			});
		}catch(Exception e ){e.printStackTrace();}
		
	}
	
	private void prepareLayoutsAndButtons(View view){
	

		try
		{
		    
		    imgDefenderAvatar=(ImageView)view.findViewById(R.id.defenderImage);
		    imgShooterAvatar=(ImageView)view.findViewById(R.id.shooterImage);
		    imgRecord=(ImageView)view.findViewById(R.id.btnRecord);
		    // The mic indicator stays hidden until kick makes it visible.
		    imgRecord.setVisibility(View.GONE);
		    imgRecord.setImageResource(R.anim.mic);

		    // The background drawable is cast to AnimationDrawable. Starting it is posted to the
		    // view's queue so it runs after the current layout work; a null background skips the
		    // start.
		    final AnimationDrawable micAnimation = (AnimationDrawable) imgRecord.getBackground();
		    imgRecord.post(new Runnable() {
		        public void run() {
		        	if(micAnimation!=null)
		        	{
		        		micAnimation.start();
		        	}
		        }
		    });
		    imgPassion=(ImageView)view.findViewById(R.id.imgPassion);
		    imgPassion.setVisibility(View.GONE);
		    layR=(LinearLayout)view.findViewById(R.id.layR);
		    layL=(LinearLayout)view.findViewById(R.id.layL);
		    
		    // Both zones share one Animation with fillAfter, so the faded end state stays after it
		    // runs.
		    animFade1 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeinandout_opac);
		    animFade1.setFillAfter(true);
		    layR.setAnimation(animFade1);
		    layL.setAnimation(animFade1);
		    
		    
		    
		  
		}catch(Exception e){e.printStackTrace();}

	}
	
	

	private void prepareNamesAndAvatars(View view){
		

		try{
		// Runs on a background thread and does work only in play style 1. It resolves the
		// opponent's Facebook picture URL off the UI thread, then sets the name and downloads the
		// image on the UI thread. If the lookup throws, bExistUrl1 is not set by this run and
		// nothing is shown.
		runnableDefender = new Runnable() {
				

				public void run() {
					 if (diData.preferencesGetPlayStyle()==1)
					 {
									
								try
								{
									
									defenderAvatarUrl=diData.facebookGetPictureFromId(diData.preferencesGetOpponentId());
									bExistUrl1=true;
									
								}
								catch (Exception e1) {

				
									e1.printStackTrace();
								}
						


					 
				                getActivity().runOnUiThread(new Runnable() {
									

									public void run() {

										
										if(bExistUrl1)
										{
										    try
										    {    
										    	textDefender.setText(diData.preferencesGetOpponentName());
										    	DownloadImageTask d=new DownloadImageTask(imgDefenderAvatar,getActivity());
										    	d.execute(defenderAvatarUrl);

										    }catch(Exception e){e.printStackTrace();}
										    
										}

									}
									
								});
							}
					
				}
					 
		};
		
		
		// Resolves the player's own Facebook picture URL on a background thread. In multiplayer
		// that picture is downloaded into the shooter avatar; in single player the rounded "happy"
		// drawable is used instead.
		runnableShooter = new Runnable() {
			

			public void run() {
						
						try
						{
							shooterAvatarUrl=diData.facebookGetPictureFromId(diData.preferencesGetFacebookId());
							bExistUrl2=true;		
						} catch (Exception e1) {

							e1.printStackTrace();
						}
				 
					 if(!diData.preferencesGetIfSinglePlayer())
						{
							getActivity().runOnUiThread(new Runnable() {
								
								public void run() {
									if(bExistUrl2)
									{
									    try
									    {    
									    	DownloadImageTask d=new DownloadImageTask(imgShooterAvatar,getActivity());
									    	d.execute(shooterAvatarUrl);

									    }catch(Exception e){e.printStackTrace();}
									    
									}
								}
								
							});
						}
						else
						{
							getActivity().runOnUiThread(new Runnable() {
								
								public void run() {
									
									try
									{
										imgShooterAvatar.setImageBitmap(diData.bitmapGetRoundedShape(BitmapFactory.decodeResource(getResources(),R.drawable.happy)));
									}catch(Exception e){e.printStackTrace();}
								}
							});
						}
						
				}
					 
		
		};
		

		
		
			textShooter=(TextView)view.findViewById(R.id.textShooter);
			textDefender=(TextView)view.findViewById(R.id.textDefender);

			
			// The shooter side is chosen in this order: single player in style 0 or 1 gives "Me"
			// with the happy image; otherwise styles 0 and 1 give the stored name plus an async
			// picture fetch; style 2 gives the country's FIFA code and flag.
			if(diData.preferencesGetIfSinglePlayer() && (diData.preferencesGetPlayStyle()==0 || diData.preferencesGetPlayStyle()==1))
			{
				textShooter.setText("Me");
				imgShooterAvatar.setImageBitmap(diData.bitmapGetRoundedShape(BitmapFactory.decodeResource(this.getResources(),R.drawable.happy)));
			}
			else if(diData.preferencesGetPlayStyle()==0)
			{
				textShooter.setText(diData.preferencesGetName());
				new Thread(runnableShooter).start();

			}
			else if(diData.preferencesGetPlayStyle()==1)
			{
				textShooter.setText(diData.preferencesGetName());
				new Thread(runnableShooter).start();
			}
			else if(diData.preferencesGetPlayStyle()==2)
			{
				CountryItem country=diData.countryGetData(diData.preferencesGetCountryCode());
				textShooter.setText(country.getFifa());
				imgShooterAvatar.setImageBitmap(diData.bitmapGetRoundedShape(BitmapFactory.decodeResource(this.getResources(),country.getDrawableUrl())));
			}
				
			 // The defender side depends on style alone: 0 is the fixed Vanessa icon; 1 is either
			 // the built-in opponent or the stored opponent with an async fetch; 2 treats the
			 // opponent id as a country code.
			 if(diData.preferencesGetPlayStyle()==0)
			 {
			 	textDefender.setText("Vanessa");
			 	imgDefenderAvatar.setImageBitmap(diData.bitmapGetRoundedShape(BitmapFactory.decodeResource(this.getResources(),R.drawable.hk_icon_120x120)));
			 }
			 else
			    if(diData.preferencesGetPlayStyle()==1)
				 {
				        // Opponent id of the built-in Vanessa opponent
				        if(diData.preferencesGetOpponentId().equals("5e918f74-0a6c-42f0-b514-51fe70f53003"))
				        {
				        	textDefender.setText("Vanessa");
				        	imgDefenderAvatar.setImageBitmap(diData.bitmapGetRoundedShape(BitmapFactory.decodeResource(this.getResources(),R.drawable.hk_icon_120x120)));
				        }
				        else
				        {
				        	textDefender.setText(diData.preferencesGetOpponentName());
							new Thread(runnableDefender).start();
				        }	
				 }
			 else
				 if(diData.preferencesGetPlayStyle()==2)
				 {
						CountryItem country2=diData.countryGetData(diData.preferencesGetOpponentId());
						textDefender.setText(country2.getFifa());
						imgDefenderAvatar.setImageBitmap(diData.bitmapGetRoundedShape(BitmapFactory.decodeResource(this.getResources(),country2.getDrawableUrl())));
				 }

		
		}catch(Exception e){e.printStackTrace();}
		
		
	}
	

	/**
	 * Walks the view tree depth first, giving the Bariol font from assets to each TextView-derived
	 * child and recursing into nested groups. Each recursive call loads the Typeface again.
	 */
	protected void changeFonts(ViewGroup root) {
		Typeface tf = Typeface.createFromAsset(getResources().getAssets(), "Bariol_Regular.otf");
	    for (int i = 0; i < root.getChildCount(); i++) {
	        View v = root.getChildAt(i);
	        if (v instanceof TextView) {
	            TextView tv = (TextView) v;
	            tv.setTypeface(tf);
	        }else
	        if (v instanceof Button) {
	            Button tv = (Button) v;
	            tv.setTypeface(tf);
	        }
	        else if (v instanceof EditText) {
	            EditText tv = (EditText) v;
	            tv.setTypeface(tf);
	        }
	        else if (v instanceof ViewGroup) {
	            changeFonts((ViewGroup)v);
	        }
	    }
	}
	
	/**
	 * The tapped zone gives the direction passed to kick: layR sends "R" and layL sends "L". Each
	 * accepted tap fades its zone, schedules the shot clip and starts recording.
	 */
	public void onClickHandler(View v) {
		try
		{
			switch (v.getId()) {
			   
			    case R.id.layR:
			    	// A kick is accepted once per fragment, and only when an opponent is chosen or
			    	// the game is single player. didKick is set only 200 ms later, so the timer
			    	// playKick starts marks a kick at once.
			    	if( !didKick && timerForVideo==null && (!diData.preferencesGetOpponentId().equals("") || diData.preferencesGetIfSinglePlayer()))
			    	{
			    		layR.startAnimation(animFade1); 
			    		playKick();
			    		kick("R");
			    	}
			    	break;
			    case R.id.layL:
			    	if(!didKick && timerForVideo==null && (!diData.preferencesGetOpponentId().equals("") || diData.preferencesGetIfSinglePlayer()))
			    	{
			    		layL.startAnimation(animFade1); 
			    		playKick();
			    		kick("L");
			    	}
			        break;
			}
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Schedules the kick timeline. For example: at 200 ms the shot clip starts and didKick becomes
	 * true; the loudness poll runs at 200, 700, 1200 ms and so on; at 5500 ms the mic and passion
	 * images hide and volume returns to 100.
	 */
	public void playKick()
	{
		timerForVideo = new Timer();
		timerForVideo.schedule(new TimerTask() 
		{
			
	        @Override
	        public void run() 
	        {
	        	getActivity().runOnUiThread(new Runnable() {
	                
	                public void run() 
	                {
	                	try
			        	{
			                videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.shot));
			                videoView.start();	
			                didKick=true;

			        	}catch(Exception e){e.printStackTrace();}
	                }
	        });
	        }

	 }, 200);
		
		timerAfterRecording = new Timer();
		timerAfterRecording.schedule(new TimerTask() 
		{
			
	        @Override
	        public void run() 
	        {
	        	getActivity().runOnUiThread(new Runnable() {
	                
	                public void run() 
	                {
	                	try
			        	{
	                		imgRecord.setVisibility(View.GONE);
		        			imgPassion.setVisibility(View.GONE);
		        			videoView.setVolume(100);
			        	}catch(Exception e){e.printStackTrace();}
	                }
	        });
	        }

	 }, 5500);
		
		try
		{
			timerForDecibel = new Timer();
			timerForDecibel.schedule(new TimerTask() 
			{
				
		        @Override
		        public void run() 
		        {
		        	try
		        	{
		        		// The amplitude is read on the timer thread, and only the image update
		        		// moves to the UI thread.
		        		amplitude=diData.audioGetAmplitude();
		        		getActivity().runOnUiThread(new Runnable() {
			                
			                public void run() 
			                {
			                	try
					        	{
			                		
			                		 Log.i("#################################","#####2/"+lastDecibel/2 + "#####3*"+lastDecibel*3+"####"+amplitude);
			                		// With lastDecibel 1000, a reading of 400 is below 500 and
			                		// shows red, a reading of 3500 is above 3000 and shows green,
			                		// and 1500 leaves the image as it is. On the first tick
			                		// lastDecibel is 0, so any positive reading shows green.
			                		if(lastDecibel/2>amplitude)
			                    	{
			                    		imgPassion.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.saysometing_red));
			                    	}
			                    	if(lastDecibel*3<amplitude)
			                    	{
			                    		imgPassion.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.saysometing_green));
			                    	}
			                    	
			                    	// The new reading becomes the baseline for the next tick, so
			                    	// each color reflects a change between two consecutive
			                    	// readings.
			                    	lastDecibel=amplitude;
			                    	
			        		
					        	}catch(Exception e){e.printStackTrace();}
			                }
			        });
		        		
		        	}catch(Exception e){e.printStackTrace();}
		        }

		 }, 200, 500);
		}catch(Exception e){e.printStackTrace();}
		
	}
	
	private void prepareHandler()
	{
		// Built inside onCreateView on the main thread, so handleMessage runs on the UI thread and
		// can show dialogs and toasts directly.
		handler = new Handler()
		{
		    @Override
		    public void handleMessage(Message msg){
		        try
		    	{
		    		// Results are coded in arg1: 1 means the upload finished, 2 means the opponent
		    		// lacks the app, 3 means an error. Any positive code first stops the loudness
		    		// poll; zero or negative codes do nothing.
		    		if(msg.arg1>0)
			            {
		        			
		        			try
		        			{
		        				if(timerForDecibel!=null)
				    	    	{
		        					timerForDecibel.cancel();
			        	    		timerForDecibel.purge();
			        	    		timerForDecibel=null;
				    	    	}
		        			}catch(Exception e){e.printStackTrace();}

			                if(msg.arg1==1)
			                {
			                	finishUpload=true;
			    	    		if(finishPlay && finishUpload){getActivity().finish();}
			                }
			                else
			                if(msg.arg1==2)
			                {
			                	
			                	// Yes logs an "invite" event, sends an email challenge with the
			                	// stored name and message through diData.shareEmail, then
			                	// finishes. No only finishes.
			                	new AlertDialog.Builder(getActivity()).setTitle("Invite friend")
			                	.setMessage(diData.preferencesGetOpponentName()+" doesn't have this app. Do you want to invite them?")
			                	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

									
									public void onClick(DialogInterface dialog, int which) {
										
										try
										{
											JSONObject properties = new JSONObject();
											properties.put("type", "direct message");
											mMixpanel.track("invite", properties);
										}catch (Exception e) {e.printStackTrace();}
										
										diData.shareEmail(diData.preferencesGetOpponentName(), "", "CybeFen Game challenge from "+ diData.preferencesGetName(),diData.preferencesGetMessage());
										getActivity().finish();
									}
								}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) {
								    	getActivity().finish();
								    }
								}).setIcon(android.R.drawable.ic_dialog_alert).show();
			                	
			                }
			                else
			                if(msg.arg1==3)
			                {
			                	Toast.makeText(getActivity().getApplicationContext(), "An error has occurred. Try again later.",Toast.LENGTH_LONG).show();
			                	getActivity().finish();
			                }
			               
			            }
		    		
		    		
		    		
		    	}catch(Exception e){e.printStackTrace();} 
		    }
		};
		
	}
	

	
	/**
	 * Logs a "shoot" event typed by play style (vanessa, friend or country); other styles log
	 * nothing. It then shows the mic and passion images and, 200 ms later on a timer thread,
	 * starts recording and shooting. The opponent id and the handler are passed along, and the
	 * outcome comes back through the handler.
	 */
	public void kick(String direction)
	{
		
		try
		{
			JSONObject properties;
			if(diData.preferencesGetPlayStyle()==0)
			{
			    properties = new JSONObject();
				properties.put("type", "vanessa");
				mMixpanel.track("shoot", properties);
			}
			else
			if(diData.preferencesGetPlayStyle()==1)
			{
				properties = new JSONObject();
				properties.put("type", "friend");
				mMixpanel.track("shoot", properties);
			}
			else
				if(diData.preferencesGetPlayStyle()==2)
				{
					properties = new JSONObject();
					properties.put("type", "country");
					mMixpanel.track("shoot", properties);
				}
		}catch (Exception e) {e.printStackTrace();}
		
	  imgRecord.setVisibility(View.VISIBLE);
	  imgPassion.setVisibility(View.VISIBLE);
	  
	
	  timerForRecording = new Timer();
	  timerForRecording.schedule(new TimerTask() 
	  {
		
	        @Override
	        public void run()
	        {
	        	try
	        	{
	        		diData.audioStartRecordingAndShoot(direction, diData.preferencesGetOpponentId(),handler);
	        	}catch(Exception e){e.printStackTrace();}
	       
	        }
	        
	 }, 200);
	  
	

	}
	
	/**
	 * Forwards every Facebook session state change to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		        public void call(Session session, SessionState state, Exception exception) {
		            onSessionStateChange(session, state, exception);
		        }
		    };
		    
		    // Session state changes need no handling here
		    private void onSessionStateChange(Session session, SessionState state, Exception exception) 
		    {
		    	try
		    	{
			        if (state.isOpened()) {
			            
			        } else if (state.isClosed()) {
			        }
		    	}catch(Exception e){e.printStackTrace();}
		    }
		    
		    

		   

		    /**
		     * Results for REAUTH_ACTIVITY_CODE go to uiHelper. Any other result in style 0 hands
		     * over to VanessaActivity; in other styles, RESULT_OK starts the defender avatar
		     * fetch.
		     */
		    public void onActivityResult(int requestCode, int resultCode, Intent data)
		    {
		    	try
		    	{
			        super.onActivityResult(requestCode, resultCode, data);
			        
			        if(requestCode == REAUTH_ACTIVITY_CODE) 
			        {
			            uiHelper.onActivityResult(requestCode, resultCode, data);
			        }
			        else
			        {
				        if(diData.preferencesGetPlayStyle()==0)
				        {
				                getActivity().finish();
								Intent myIntent = new Intent(getActivity(), VanessaActivity.class);
								startActivity(myIntent);
				        }
				        else
				        {
				        	// The defender avatar is fetched only when a selection was made.
				        	if (resultCode == Activity.RESULT_OK)
				        	{ 
				        		new Thread(runnableDefender).start();
				        	}
				        }
			        }
		    	}catch(Exception e){e.printStackTrace();}
		        
		    }

		    
		    @Override
			public void onResume() 
			{
				super.onResume();
				// Reads the preferences again on every resume, including the first one right after
				// onCreateView, and restarts the video view.
				prepareNamesAndAvatars(view);
				try
				{
						videoView.start();
				}catch(Exception e){e.printStackTrace();}
			}
		    
		    
			
			/**
			 * Stops the loudness poll if it is still running and flushes queued Mixpanel events
			 * before the fragment is destroyed.
			 */
			public void onDestroy()
			{
				try
	    		{
	
				    	if(timerForDecibel!=null)
				    	{
				    		timerForDecibel.cancel();
				    		timerForDecibel.purge();
				    		timerForDecibel=null;
				    	}
	    		
	    		}catch(Exception e){e.printStackTrace();}

				try
				{
					mMixpanel.flush();
				}catch(Exception e){e.printStackTrace();}
				

				super.onDestroy();
			}


}
