/*
 * Runs the replay screen for one stored challenge. It loads the challenge on a worker thread,
 * records the opponent id, and starts two threads that fill in the shooter and defender names and
 * avatars. It downloads the shooter clip and then the defender clip, and plays them through a
 * MediaPlayer on the same surface as the base video. It then picks a bundled result video from the
 * goal flag and the two directions, and marks the replay as seen. The handler drives this chain
 * through arg1 step numbers 1, 2 and 3. The handler and both runnables must exist before the
 * challenge load starts, because its UI callback uses them.
 */
package com.cybefen.hotkicksapp;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ReplayFragment extends Fragment  {
	
	/**
	 * Receives the step messages on the UI thread. An arg1 of 1 or 2 means that clip step is ready
	 * to play or be skipped, and 3 starts the result video. Values of 0 or less are ignored.
	 */
	private Handler handler;
	
	/**
	 * Written by the loader thread and then read by the UI callbacks and the name threads. Those
	 * only run after the load has succeeded, so they never see it unset on the success path.
	 */
	private ChallengeItem challenge;
	public DataInterface diData;
	
	/**
	 * Written on a name thread and read later in a UI callback. If the picture lookup fails it
	 * stays empty, and that empty value is what gets passed to DownloadImageTask.
	 */
	private String defenderAvatarUrl = "";
	private String shooterAvatarUrl = "";
	/**
	 * Set once the result video has started. From then on, base-video completion shows the buttons
	 * instead of looping the base video.
	 */
	private boolean didPlayed = false;
	/**
	 * Set when step 2 starts playing its clip. This stops the step-1 completion listener from
	 * starting the defender download or the result again.
	 */
	private boolean didPlayedFirst = false;
	public boolean bFinished = false;
	/**
	 * Plays the downloaded clips. It is reset between clips and released in onDestroy.
	 */
	private MediaPlayer movieMediaPlayer;
	
	public LinearLayout layProgressBar;
	/**
	 * Built by prepareNamesAndAvatars and started only after the challenge has loaded, because
	 * both read challenge.
	 */
	public Runnable runnableDefender;
	public Runnable runnableShooter;
	/**
	 * Delays the start of the defender clip by five seconds.
	 */
	public Timer timerForPlaying;
	
	/**
	 * Counts fetched from the server when the buttons appear. The kick button uses them to choose
	 * its next screen, and the inbox badge shows their sum.
	 */
	public int hasChallenge = 0;
	public int hasReplay = 0;
	
	public MyVideoView videoView;
	public RelativeLayout btnInbox;
	public TextView btnInboxText;
	
	private boolean bExistUrl1;
	private boolean bExistUrl2;
	
	private ImageView imgShooterAvatar;
	private ImageView imgDefenderAvatar;
	private TextView textShooter;
	private TextView textDefender;
	
	MixpanelAPI mMixpanel;
    
    /**
     * Creates the view and wires everything up in order: handler, data access, views, name
     * runnables, then video. The base video starts looping at once, and the challenge load runs
     * last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_replay, container, false);
  
        // Mixpanel
        try {
			// If this fails, mMixpanel stays null. Every later track call sits inside its own try,
			// so tracking is skipped and the flow carries on.
			mMixpanel = MixpanelAPI.getInstance(getActivity().getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        // Initialize basic stuff
        prepareHandler(view);
        diData = new DataInterface(getActivity().getApplicationContext());
		diData = new DataInterface(getActivity());
		// The views must be looked up before the runnables and handler use them, since both
		// reference these fields when they run.
		prepareLayoutsAndButtons(view);
		prepareNamesAndAvatars();
		prepareVideoView(view);
		
		// Start the base video
        videoView.start();
        
        // Create new mediaplayer
        movieMediaPlayer = new MediaPlayer();
        
        // Set up progress bar
        layProgressBar = (LinearLayout)view.findViewById(R.id.layProgressBar);
		// Stays hidden until the shooter clip download begins, and is hidden again when step 1
		// arrives.
		layProgressBar.setVisibility(View.GONE);
        
        // Prepare Challenge Data
        prepareChallengeData();
        
        // Change fonts
        changeFonts((LinearLayout) view);
       
        return view;
    }
	
	/**
	 * Loads the challenge named by the stored next-replay id, off the UI thread because
	 * serverGetChallenge is a server call. It stores the opponent id and moves to the UI thread to
	 * start the name threads and the first download. If anything in the load or the opponent logic
	 * throws, it shows a toast and closes the activity.
	 */
	private void prepareChallengeData() {
		try {
			Runnable runnable = new Runnable() 
	        {
				public void run() 
		        {
					try {
						// A null challenge makes the next line throw, which ends in the error
						// toast and finish.
						challenge = diData.serverGetChallenge(diData.preferencesGetNextReplay());
						
						// Picks the opponent id in this order: the defender's country code for
						// country challenges, then the defender Facebook id unless it is "" or
						// "null", then the plain defender user id.
						if (challenge.getCountryChallenge()) {
							diData.preferencesSetOpponentId(challenge.getDefendCountryCode());
						} else if (challenge.getDefendFbUserId().equals("") == false && challenge.getDefendFbUserId().equals("null") == false) {
							diData.preferencesSetOpponentId(challenge.getDefendFbUserId());

							// add this wildcard player to Opponents wildcard list
							try {
								// Adds the id only when it is not already in the wildcard list, so
								// repeated replays of one opponent do not add duplicates.
								if (!(diData.preferencesGetOpponentWildCard().contains(diData.preferencesGetOpponentId()))) {
									diData.preferencesSetOpponentsWildCard(diData.preferencesGetOpponentId());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							diData.preferencesSetOpponentId(challenge.getDefendUserId());
						}
						
						// Views, threads and AsyncTasks are started from the UI thread.
						getActivity().runOnUiThread(new Runnable() {
			            	public void run() {
			            		
			            		try {
			            			// Retrieve names and avatars
			            			new Thread(runnableDefender).start();
			            			// Both threads are started only here, after challenge is set,
			            			// because they read it.
			            			new Thread(runnableShooter).start();
			            			
				            		// Retrieve the second movie
				            		if(challenge.getShootSoundClipUrl() != null && challenge.getShootSoundClipUrl().equals("") == false) {
				            			// With a shooter clip URL, the progress bar shows while
				            			// the download runs. An empty or null URL sends step 2
				            			// directly and skips step 1.
				            			layProgressBar.setVisibility(View.VISIBLE);
										DownloadFileTask d = new DownloadFileTask(handler, 1, getActivity().getApplicationContext());
										d.execute(challenge.getShootSoundClipUrl());
				            		} else {
				            			// A new Message with only arg1 set goes to handler. It is
				            			// handled on the UI thread after this callback returns.
				            			Message msg = new Message();
				    		      		msg.arg1 = 2;
				    		      		handler.sendMessage(msg);
				    		      	}			            		
			            		} catch (Exception e) {
			  	    				e.printStackTrace();
			            		}
			            	}
				        });
					} catch (Exception e) {
	    				e.printStackTrace();
	    				
	    				// Error message and exit (on the UI thread)
	    				getActivity().runOnUiThread(new Runnable() {
	    					public void run() {
	    						// Runs on the UI thread because Toast and finish must be called
	    						// there.
	    						Toast.makeText(getActivity().getApplicationContext(), "An error has occurred. Try again later.", Toast.LENGTH_LONG).show();		    				
	    						getActivity().finish();
	    					}
	    				});
					}
				}	        	
	        };
			
			// Any exception from the load is caught inside run, so this outer catch only covers
			// starting the thread.
			new Thread(runnable).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		 
	/**
	 * Walks the view tree depth-first and sets the asset font on every text view it finds. Button
	 * and EditText both extend TextView, so they take the first branch. Only ViewGroups that are
	 * not TextViews are descended into.
	 */
	protected void changeFonts(ViewGroup root) {
		Typeface tf = Typeface.createFromAsset(getResources().getAssets() , "Bariol_Regular.otf");
	    for (int i = 0; i < root.getChildCount(); i++) {
	        View v = root.getChildAt(i);
	        // A TextView is never searched for children. Only plain ViewGroups recurse.
	        if (v instanceof TextView) {
	            ((TextView)v).setTypeface(tf);
	        } else if (v instanceof Button) {
	        	((Button)v).setTypeface(tf);
	        } else if (v instanceof EditText) {
	        	((EditText)v).setTypeface(tf);
	        } else if(v instanceof ViewGroup) {
	        	changeFonts((ViewGroup) v);
	        }
	    }
	}
	
	/**
	 * Handles taps on the three end-of-replay buttons, logging a quick_access event with the
	 * button type to Mixpanel before acting. Any view id not listed here does nothing.
	 */
	public void onClickHandler(View view) {
		try {					
			switch (view.getId()) {
				case R.id.btnBack : {	
					try {
						final JSONObject props = new JSONObject();
						props.put("type", "back");
						mMixpanel.track("quick_access", props);
					} catch (Exception e) {
						e.printStackTrace();
					}
							
					// Back simply closes the activity.
					getActivity().finish();
					break;
				}
				case R.id.btnKick : {		
					try {
						final JSONObject props = new JSONObject();
						props.put("type", "kick");
						mMixpanel.track("quick_access", props);
					} catch (Exception e) {
						e.printStackTrace();
					}
							
					// The activity is finished first, but getActivity still returns it within this
					// call, so the next screen can be started. Pending challenges come first, then
					// replays, then a new kick. For example, 0 challenges and 2 replays opens
					// ReplayActivity.
					getActivity().finish();
					if (hasChallenge > 0) {
						Intent intent = new Intent(getActivity(), DefendActivity.class);
						startActivity(intent);
					} else if (hasReplay > 0) {
						Intent intent = new Intent(getActivity(), ReplayActivity.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent(getActivity(), KickActivity.class);
						startActivity(intent);
					}
					break;
				}
				case R.id.btnReplay : {	
					try {
						final JSONObject props = new JSONObject();
						props.put("type", "replay");
						mMixpanel.track("quick_access", props);
					} catch (Exception e) {
						e.printStackTrace();
					}
							
					// Stores this challenge id as the next replay, so the relaunched
					// ReplayActivity loads the same challenge through prepareChallengeData.
					diData.preferencesSetNextReplay(challenge.getChallengeId());
					
					getActivity().finish();
					Intent intent = new Intent(getActivity(), ReplayActivity.class);
					startActivity(intent);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Points the video view at the bundled base clip and installs a completion handler that
	 * reattaches the surface. Until the result has played, that handler keeps looping the base
	 * clip. Once it has, the handler shows the buttons and inbox badge and logs the watched event.
	 */
	private void prepareVideoView(final View view) {
		try {		
			// Load the video
			videoView = (MyVideoView) view.findViewById(R.id.videoView);
			// Builds an android.resource URI from the package name and the raw resource id.
			videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.base));
			
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					// Release the surface and reattach it
					try {
						// Detaching, resetting and reattaching the holder frees the surface, so
						// the next player or URI can draw on it.
						mp.setDisplay(null);
						mp.reset();
						mp.setDisplay(((SurfaceView) view.findViewById(R.id.videoView)).getHolder());						
					} catch (Exception e) {
						e.printStackTrace();
					}
									
					try {
						// The result video has played: show the buttons
						if (didPlayed) {													
							// Reached only after the result video, because didPlayed is set where
							// the result starts.
							view.findViewById(R.id.layButtons).setVisibility(View.VISIBLE);
							
							// Set the "to be seen" button if necessary
							setInboxButton();
							
							try {
        						final JSONObject props = new JSONObject();
        						// Play style 0 is logged as vanessa, 1 as friend and 2 as country.
        						// Any other value logs nothing.
        						if (diData.preferencesGetPlayStyle() == 0) {
        							props.put("type", "vanessa");
        							mMixpanel.track("watched", props);
        						} else if (diData.preferencesGetPlayStyle() == 1) {
        							props.put("type", "friend");
        							mMixpanel.track("watched", props);
        						} else if (diData.preferencesGetPlayStyle() == 2) {
        							props.put("type", "country");
        							mMixpanel.track("watched", props);
        						}
        					} catch (Exception e) {
        						e.printStackTrace();
        					}
						} 
						// Otherwise loop the base video
						else {			
							// Restarts the base clip, which loops it while downloads are still
							// running.
							videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.base));
							videoView.start();
						} 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});	
			
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					if (didPlayed) {
					}
				}
			});
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the two name and avatar runnables without starting them. Each one checks several
	 * cases in order. The first is single player where the current user owns that side and the
	 * style is not country, which shows "Me" with the happy drawable. Then comes multiplayer with
	 * style 0 or 1, which uses Facebook data. Last is style 2, which shows the country. Any other
	 * combination leaves the views unchanged.
	 */
	private void prepareNamesAndAvatars() {
		try {
			// shooter
			runnableShooter = new Runnable() 
			{
				// Runs on its own thread, so network lookups happen here and view updates are
				// posted to the UI thread.
				public void run() 
				{
					// single player where the user is the shooter
					if (diData.preferencesGetIfSinglePlayer() && diData.preferencesGetUserId().equals(challenge.getShootUserId()) && diData.preferencesGetPlayStyle() != 2) { 						
						getActivity().runOnUiThread(new Runnable() {
			            	public void run() {
			            		try {
			            			textShooter.setText("Me");
				    				imgShooterAvatar.setImageBitmap(diData.bitmapGetRoundedShape(BitmapFactory.decodeResource(getResources(), R.drawable.happy)));  
			            		} catch (Exception e) {
			    					e.printStackTrace();	    					
			    				}
			            	}
				        });
					} else if (diData.preferencesGetIfSinglePlayer() == false && (diData.preferencesGetPlayStyle() == 0 || diData.preferencesGetPlayStyle() == 1)) {	
						// Get the shooter's fb profile image url in this background thread
						try {
							// Prefers the shooter's Facebook id and falls back to the user id when
							// it is "" or "null". The same rule is repeated for the name on the UI
							// thread.
							if (challenge.getShootFbUserId().equals("") == false && challenge.getShootFbUserId().equals("null") == false)
								shooterAvatarUrl = diData.facebookGetPictureFromId(challenge.getShootFbUserId());
							else
								shooterAvatarUrl = diData.facebookGetPictureFromId(challenge.getShootUserId());
						} catch (Exception e) {
							e.printStackTrace();    						
						}
						// The name is filled into textShooter by facebookGetNameFromId, and the
						// avatar is downloaded asynchronously from the URL found above.
						getActivity().runOnUiThread(new Runnable() {
			            	public void run() {
			            		try {
			            			if (challenge.getShootFbUserId().equals("") == false && challenge.getShootFbUserId().equals("null") == false)
				            			diData.facebookGetNameFromId(challenge.getShootFbUserId(), textShooter);
			            			else
			            				diData.facebookGetNameFromId(challenge.getShootUserId(), textShooter);

									DownloadImageTask d = new DownloadImageTask(imgShooterAvatar, getActivity());
									d.execute(shooterAvatarUrl);
			            		} catch (Exception e) {
			    					e.printStackTrace();	    					
			    				}
			            	}
				        });
					} else if (diData.preferencesGetPlayStyle() == 2) {
						getActivity().runOnUiThread(new Runnable() {
			            	public void run() {
			            		try {
			            			CountryItem country;
				        			// Uses the shooter's country code when present. Otherwise it
				        			// falls back to the current user's stored country code, which
				        			// gives the FIFA label and the flag drawable.
				        			if (challenge.getShootCountryCode() != null && challenge.getShootCountryCode().equals("") == false && challenge.getShootCountryCode().equals("null") == false)
				        				country = diData.countryGetData(challenge.getShootCountryCode());
				        			else
				        				country = diData.countryGetData(diData.preferencesGetCountryCode());
				    				
				    				textShooter.setText(country.getFifa());
				    				imgShooterAvatar.setImageBitmap(diData.bitmapGetRoundedShape(BitmapFactory.decodeResource(getResources(), country.getDrawableUrl())));
			    				} catch (Exception e) {
			    					e.printStackTrace();
			    				}
			            	}
				        });
					}
				}
			};
			// defender
			runnableDefender = new Runnable() 
			{
				// Mirrors the shooter runnable with one extra case. A defender id equal to the
				// fixed id string, outside country style, shows "Vanessa" with the app icon.
				public void run() 
				{
					// single player where the user is the defender
					if (diData.preferencesGetIfSinglePlayer() && diData.preferencesGetUserId().equals(challenge.getDefendUserId()) && diData.preferencesGetPlayStyle() != 2) { 						
						getActivity().runOnUiThread(new Runnable() {
			            	public void run() {
			            		try {
			            			textDefender.setText("Me");
				    				imgDefenderAvatar.setImageBitmap(diData.bitmapGetRoundedShape(BitmapFactory.decodeResource(getResources(), R.drawable.happy)));  
			            		} catch (Exception e) {
			    					e.printStackTrace();	    					
			    				}
			            	}
				        });
					} else if ("5e918f74-0a6c-42f0-b514-51fe70f53003".equals(challenge.getDefendUserId()) && diData.preferencesGetPlayStyle() != 2) {
						// Single player is not tested here, so this case can also match in
						// multiplayer.
						getActivity().runOnUiThread(new Runnable() {
			            	public void run() {
			            		try {
			            			textDefender.setText("Vanessa");
				    				imgDefenderAvatar.setImageBitmap(diData.bitmapGetRoundedShape(BitmapFactory.decodeResource(getResources(), R.drawable.hk_icon_120x120)));  
			            		} catch (Exception e) {
			    					e.printStackTrace();	    					
			    				}
			            	}
				        });
					} else if (diData.preferencesGetIfSinglePlayer() == false && (diData.preferencesGetPlayStyle() == 0 || diData.preferencesGetPlayStyle() == 1)) {	
						// Get the defender's fb profile image url in this background thread
						try {
							// Same id preference as the shooter side: the Facebook id first,
							// otherwise the defender user id.
							if (challenge.getDefendFbUserId().equals("") == false && challenge.getDefendFbUserId().equals("null") == false)
								defenderAvatarUrl = diData.facebookGetPictureFromId(challenge.getDefendFbUserId());
							else
								defenderAvatarUrl = diData.facebookGetPictureFromId(challenge.getDefendUserId());
						} catch (Exception e) {
							e.printStackTrace();    						
						}
						getActivity().runOnUiThread(new Runnable() {
			            	public void run() {
			            		try {
			            			if (challenge.getDefendFbUserId().equals("") == false && challenge.getDefendFbUserId().equals("null") == false)
		            					diData.facebookGetNameFromId(challenge.getDefendFbUserId(), textDefender);
		            				else
		            					diData.facebookGetNameFromId(challenge.getDefendUserId(), textDefender);

									// Runs after the background lookup has written
									// defenderAvatarUrl.
									DownloadImageTask d = new DownloadImageTask(imgDefenderAvatar, getActivity());
									d.execute(defenderAvatarUrl);
			            		} catch (Exception e) {
									e.printStackTrace();
			            		}
			            	}
				        });
					} else if (diData.preferencesGetPlayStyle() == 2) {
						getActivity().runOnUiThread(new Runnable() {
			            	public void run() {
			            		try {
			            			CountryItem country;
				        			// Unlike the shooter side, there is no null check here, so a
				        			// null defender code throws and only the catch below runs.
				        			if (challenge.getDefendCountryCode().equals("") == false && challenge.getDefendCountryCode().equals("null") == false)
				        				country = diData.countryGetData(challenge.getDefendCountryCode());
				        			else 
				        				country = diData.countryGetData(diData.preferencesGetCountryCode());
				        			
				    				textDefender.setText(country.getFifa());
				    				imgDefenderAvatar.setImageBitmap(diData.bitmapGetRoundedShape(BitmapFactory.decodeResource(getResources(), country.getDrawableUrl())));
			    				} catch (Exception e) {
			    					e.printStackTrace();
			    				}
			            	}
				        });
					}
				}
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Caches the inbox badge and the avatar and name views that the runnables and handler update
	 * later.
	 */
	private void prepareLayoutsAndButtons(View view) {
		try {
			btnInbox = (RelativeLayout)view.findViewById(R.id.btnInbox);
			btnInboxText = (TextView)view.findViewById(R.id.btnInboxText);
			// The badge stays hidden until setInboxButton finds pending items.
			btnInbox.setVisibility(View.GONE);
			
			imgDefenderAvatar = (ImageView) view.findViewById(R.id.defenderImage);
			imgShooterAvatar = (ImageView) view.findViewById(R.id.shooterImage);
			textShooter = (TextView) view.findViewById(R.id.textShooter);
			textDefender = (TextView) view.findViewById(R.id.textDefender);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the step machine for clips and result. The handler has no explicit Looper, so it
	 * binds to the looper of the calling thread, the UI thread in onCreateView, and every branch
	 * may touch views directly.
	 */
	private void prepareHandler(final View view) {
		handler = new Handler() {
		      @Override
		      public void handleMessage(final Message msg) {
		    	  try {
			    	  // Messages with arg1 of 0 or less are ignored.
			    	  if (msg.arg1 > 0) {
		    			  // Step 1 is the shooter clip.
		    			  if (msg.arg1 == 1) {
		    				  // Set progress bar invisible again
		    				  layProgressBar.setVisibility(View.GONE);
		    				  
		    				  // The movie path stored under the step number decides the case.
		    				  // Empty means no file, so it goes straight to the defender clip
		    				  // download, or to the result when the defender URL is empty.
		    				  if (diData.preferencesGetMoviePath(msg.arg1).equals("")) {
			    				  // Retrieve the third movie
			    				  if (challenge.getDefendSoundClipUrl() != null && challenge.getDefendSoundClipUrl().equals("") == false) {
			    					  DownloadFileTask d = new DownloadFileTask(handler, 2, getActivity().getApplicationContext());
			    					  d.execute(challenge.getDefendSoundClipUrl());
			    				  } else {
			    					  // Sending step 3 here skips step 2 entirely.
			    					  Message msg2 = new Message();
						    		  msg2.arg1 = 3;
						    		  handler.sendMessage(msg2);
			    				  }
		    				  } else {
				    			  // Start second movie	
		    					  try {
				    				  // Reads the downloaded shooter clip from app-private
				    				  // storage.
				    				  FileInputStream is = getActivity().openFileInput(diData.preferencesGetMoviePath(msg.arg1));
					    			  
						    		  // Continue with the third movie once the second one has finished
						    		  movieMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						    			  // When the shooter clip ends, it frees the surface and
						    			  // then starts the defender download. If there is no
						    			  // defender URL, it goes to the result and deletes the
						    			  // shooter file.
						    			  public void onCompletion(MediaPlayer mp) {
						    			  // Make sure the Surface is released 
						    				try {
						    					mp.setDisplay(null);		
						    					mp.reset();
						    					mp.setDisplay(((SurfaceView) view.findViewById(R.id.videoView)).getHolder());										
						    				} catch (Exception e) {
						    					e.printStackTrace();
						    				}
						    				
						    				// Skipped once step 2 has started, so the defender
						    				// download is not started twice.
						    				if (didPlayedFirst == false) {
												if (challenge.getDefendSoundClipUrl() != null && challenge.getDefendSoundClipUrl().equals("") == false) {
													// Start the retrieval process for the third movie
													DownloadFileTask d = new DownloadFileTask(handler, 2, getActivity().getApplicationContext());
													d.execute(challenge.getDefendSoundClipUrl());
												} else {
													// Play the result video
													Message msg2 = new Message();
													msg2.arg1 = 3;  
													handler.sendMessage(msg2);
													
													// Delete old file
													try {
														// The file is removed only on this path. When a
														// defender clip follows, the shooter file is kept.
														getActivity().getFileStreamPath(diData.preferencesGetMoviePath(1)).delete();
													} catch (Exception e) {
														e.printStackTrace();
													}													
												}
											}
						    		  	}
						    		  });
						    		  
						    		  // Prepare the file for playing
						    		  movieMediaPlayer.setDataSource(is.getFD());
						    		  // MediaPlayer has read the descriptor during setDataSource,
						    		  // so the stream can be closed before prepare.
						    		  is.close();
						    		  movieMediaPlayer.prepare();
						    		  movieMediaPlayer.start();
				    		  } catch (Exception e) {
				    			  // Any failure to open or play the shooter clip moves on to step
				    			  // 2, so the replay still continues.
				    			  Message msg2 = new Message();
					    		  msg2.arg1 = 2;
					    		  handler.sendMessage(msg2);
					    		  
				    			  e.printStackTrace();
				    		  }
		    				  }
		    			  } else if (msg.arg1 == 2) {   
		    				  // Step 2 is the defender clip. With no file stored it goes straight
		    				  // to the result.
		    				  if (diData.preferencesGetMoviePath(msg.arg1).equals("")) {
			    				  // No third movie: play the result video directly
			    				  Message msg2 = new Message();
			    				  msg2.arg1 = 3;    
			    				  handler.sendMessage(msg2);
		    				  } else {
			    				  // Start third movie	
		    					  Message msg2 = new Message();
			    				  // The result step is queued before the clip is prepared, so the
			    				  // result video starts on the surface once this message finishes
			    				  // handling.
			    				  msg2.arg1 = 3;    
			    				  handler.sendMessage(msg2);
			    				  
			    				  // Make sure the second movie is not started again
			    				  didPlayedFirst = true;
			    				  
			    				  // Here an error opening the file is not caught locally. It falls
			    				  // to the outer catch, after step 3 has already been queued.
			    				  FileInputStream is = getActivity().openFileInput(diData.preferencesGetMoviePath(msg.arg1));
					    		  
			    				  // Reset Surface
			    				  movieMediaPlayer.reset();
			    				  // The reset clears the shooter clip's state and listener before
			    				  // the defender clip is loaded.
			    				  movieMediaPlayer.setLooping(false); 
			    				  movieMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			    					  public void onCompletion(MediaPlayer mp) {
						    			  // Make sure the Surface is released 
					    				  try {
					    					  mp.setDisplay(null);		
					    					  mp.reset();
					    					  mp.setDisplay(((SurfaceView) view.findViewById(R.id.videoView)).getHolder());										
					    				  } catch (Exception e) {
					    					  e.printStackTrace();
					    				  }
							    				
					    				  // Delete old file
					    				  try {
					    					  getActivity().getFileStreamPath(diData.preferencesGetMoviePath(2)).delete();
					    				  } catch (Exception e) {
					    					  e.printStackTrace();
					    				  }
						    		}												       
					    		  });	
			    				  
			    				  // Prepare player
			    				  try {
			    					  // A failed prepare is only logged, and the timer below still
			    					  // tries to start the player.
			    					  movieMediaPlayer.setDataSource(is.getFD());
			    					  movieMediaPlayer.prepare();
			    				  } catch (Exception e) {
			    					  e.printStackTrace();
			    				  }
			    				  is.close();
				    			  // Start the movie after 5 sec
			    				  timerForPlaying = new Timer();
			    				  // Starts the defender clip five seconds (5000 ms) later, on the
			    				  // UI thread because the TimerTask runs on the timer's own
			    				  // thread.
			    				  timerForPlaying.schedule(new TimerTask() {
			    					  public void run() {
			    						  getActivity().runOnUiThread(new Runnable() {
						    					  public void run() {       
						    						  try {
														// Play the movie
							    						movieMediaPlayer.start();		    						  
						    						} catch (Exception e) {
						    							e.printStackTrace();
						    						}
						    	        	  }
						    			    });
			    					  } 
		    					  }, 5000);		    				  
				    		  }
		    			  } else if (msg.arg1 == 3) { 		  	  
		    				  // Picks the result clip. For a goal, shot "R" plays goalleft and
		    				  // anything else plays goalright. For a miss, the shot and defend
		    				  // directions select the clip: for example "RO" with "R" plays
		    				  // wideleftright and "L" with "L" plays madecenterright.
		    				  if (challenge.getGoal().equals("Y")) {
		    					  if (challenge.getShootDirection().equals("R"))
		    						  videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.goalleft));  
			    				  else
			    					  videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.goalright));	
		    				  } else {
			    				  // Any pair not matched below, including unknown codes, falls
			    				  // back to widerightleft.
			    				  if (challenge.getShootDirection().equals("R") && challenge.getDefendDirection().equals("R"))
			    					  videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.madecenterleft));
			    				  else if (challenge.getShootDirection().equals("L") && challenge.getDefendDirection().equals("L"))
			    					  videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.madecenterright));
			    				  else if (challenge.getShootDirection().equals("RO") && challenge.getDefendDirection().equals("L"))
			    					  videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.overleft));
			    				  else if (challenge.getShootDirection().equals("LO") && challenge.getDefendDirection().equals("R"))
			    					  videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.overright));
			    				  else if (challenge.getShootDirection().equals("RO") && challenge.getDefendDirection().equals("R"))
			    					  videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.wideleftright));
			    				  else if (challenge.getShootDirection().equals("LO") && challenge.getDefendDirection().equals("L"))
			    					  videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.widerightleft));
			    				  else
			    					  videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.widerightleft));
		    				  }
		    				  videoView.start();
		    				  // From now on, base-video completion shows the buttons instead of
		    				  // looping.
		    				  didPlayed = true;
		    				  
		    				  // Set replay as seen
		    				  Runnable runnable = new Runnable() 
		 	        	      {
		 						  public void run() 
		 						  {
		 							  try {
		 								  // Reports the replay as seen on a worker thread. A
		 								  // failure is only logged and does not affect playback.
		 								  diData.serverSeenReplay(challenge.getChallengeId());
		 							  } catch (Exception e) {
		 								  e.printStackTrace();
		 							  }
		 						  }	        	
		 				      };
		 				      new Thread(runnable).start();	
		    			  } 
			    	  }
		    	  } catch (Exception e) {
		    		  e.printStackTrace();
		    	  }
		      }
		  };
	}
	
	/**
	 * Fetches pending challenge and replay counts off the UI thread and then shows or hides the
	 * inbox badge. If a fetch throws, the affected counts keep their earlier values, which start
	 * at 0.
	 */
	public void setInboxButton() {
		try {			
			Runnable runnable = new Runnable() 
     	    {
				 public void run() 
				 {
					 try {
						 // Both counts are also read by the kick button to choose the next screen.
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
										
										// The badge shows the sum. For example, 2 challenges and 1
										// replay shows "3".
										btnInboxText.setText("" + (hasReplay + hasChallenge));
									} else
										btnInbox.setVisibility(View.GONE);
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
	 * Releases the clip player. ReplayActivity cancels the timer that would start it.
	 */
	@Override
	public void onDestroy() {
		try {
			// Releasing is wrapped in try so that super.onDestroy, which a fragment must call, is
			// still reached.
			movieMediaPlayer.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
