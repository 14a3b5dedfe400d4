/*
 * Runs one penalty kick against a fixed defender labelled "Vanessa". It shows the shooter and
 * defender avatars and loops a clip in a video view. A tap on the left or right side starts the
 * kick clip, audio recording through DataInterface, and a timer that polls the sound level.
 * Results come back as messages on a Handler: code 1 loads the challenge and downloads its defend
 * sound, code 4 queues that file, and code 5 plays the outcome clip and reports the replay as
 * seen. Timers, worker threads and the video callbacks share the fields didKick, didPlayed and
 * challenge, and those flags decide which clip plays next.
 */
package com.cybefen.hotkicksapp;

import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class VanessaFragment extends Fragment {

	/**
	 * Request code that onActivityResult hands to the Facebook UI helper. Results with any other
	 * code may restart KickActivity instead.
	 */
	public static final int REAUTH_ACTIVITY_CODE = 100;
	public static final int REQUEST_CODE = 123;
	private LinearLayout layR;
	private LinearLayout layL;
	private Animation animFade1;
	private TextView textShooter;
	private TextView textDefender;
	private ImageView imgRecord;
	private ImageView imgPassion;
	private ImageView imgShooterAvatar;
	private ImageView imgDefenderAvatar;
	private Handler handler;
	private String defenderAvatarUrl = "";
	private String shooterAvatarUrl = "";
	private ChallengeItem challenge;
	/**
	 * Amplitude from the previous 500 ms sample. It starts at 0 and is compared with each new
	 * sample in kick.
	 */
	private double lastDecibel = 0;
	public Runnable runnableShooter;
	/**
	 * Set true 200 ms after a side tap, once the kick clip has started. From then on the
	 * completion listener replays the kick clip, and the prepared listener runs its one-time
	 * setup.
	 */
	public boolean didKick = false;
	public boolean didRecorded = false;
	/**
	 * Makes sure the prepared-listener setup runs only once, on the first clip prepared after a
	 * kick.
	 */
	public boolean didMute = false;
	public UiLifecycleHelper uiHelper;
	private MediaPlayer movieMediaPlayer;
	public Timer timerForPlaying;
	public Timer timerForRecording;
	public Timer timerAfterRecording;
	private View view;
	public DataInterface diData;
	private boolean finishPlay = false;
	private boolean finishUpload = false;
	/**
	 * Stays null until playKick runs. After that, onClickHandler ignores further side taps during
	 * the 200 ms before didKick turns true.
	 */
	public Timer timerForVideo;
	public MyVideoView videoView;
	public boolean bFinished = false;
	/**
	 * Set when the outcome clip starts. The completion listener then shows the buttons instead of
	 * looping a clip again.
	 */
	private boolean didPlayed = false;
	private boolean didPlayedFirst = false;
	private double amplitude = 0;
	public Timer timerForDecibel;
	public RelativeLayout btnInbox;
	public TextView btnInboxText;
	/**
	 * Inbox counts filled in by setInboxButton's worker thread. Both stay 0 until that finishes,
	 * and they decide where btnKick leads.
	 */
	public int hasChallenge = 0;
	public int hasReplay = 0;
	private boolean bExistUrl1;
	private boolean bExistUrl2;
	MixpanelAPI mMixpanel;
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.activity_kick, container, false);
		diData = new DataInterface(getActivity().getApplicationContext());
		movieMediaPlayer = new MediaPlayer();
		
		// Links analytics to the device's ANDROID_ID. If this throws, the error is only printed.
		// Every later tracking call sits in its own try block, so a missing instance does not stop
		// the screen.
		try {
			String android_id =
			Settings.Secure.getString(getActivity().getContentResolver(),Settings.Secure.ANDROID_ID);
			mMixpanel = MixpanelAPI.getInstance(getActivity(),
			"YOUR_MIXPANEL_TOKEN");
			mMixpanel.identify(android_id);
			} catch (Exception e) {
			e.printStackTrace();
			}
		
		didKick = false;
		
		// The Facebook helper gets the session callback here and must also receive onCreate with
		// the saved state.
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
		uiHelper.onCreate(savedInstanceState);
		diData = new DataInterface(getActivity());

		// The order matters. Avatar views are found in prepareLayoutsAndButtons before
		// prepareNamesAndAvatars sets their bitmaps, and the video view must be wired before start
		// is called.
		prepareLayoutsAndButtons(view);
		prepareNamesAndAvatars(view);
		prepareVideoView(view);
		videoView.start();
		
		// Side taps are ignored until an opponent is stored or single-player mode is on. So when
		// no opponent id is stored, the defender avatar is clicked on the user's behalf.
		if(diData.preferencesGetOpponentId().equals("")) {
			imgDefenderAvatar.performClick();
		}
		
		// The handler is built on the main thread, so handleMessage runs there. It must exist
		// before kick passes it to the recording call.
		prepareHandler();
		// The layout root is cast to LinearLayout outside any try block, so the activity_kick root
		// must stay a LinearLayout.
		changeFonts((LinearLayout) view);

		// The flag is stored before KickHelpActivity opens, so the help screen appears only on the
		// first visit.
		if(!diData.preferencesGetNotFirstKick()) {
			diData.preferencesSetNotFirstKick(true);
			playHelp();
		}
		
		return view;
	}

	/**
	 * Logs a "help" event with type "penalty", then opens KickHelpActivity over this screen.
	 */
	public void playHelp() {
		
		try {
			JSONObject props = new JSONObject();
			props.put("type", "penalty");
			mMixpanel.track("help", props);
			} catch (Exception e) {
			e.printStackTrace();
			}
		
		Intent intent = new Intent(getActivity(), KickHelpActivity.class);
		startActivity(intent);

	}
	
	/**
	 * Loads the looping clip and wires the listeners that move playback from the loop to the kick
	 * clip, and then to the final buttons.
	 */
	private void prepareVideoView(final View view) {

		try {

			videoView = (MyVideoView) view.findViewById(R.id.videoView);

			// The same numeric raw resource id is used in the completion listener's no-kick
			// branch, so this clip repeats until a kick.
			videoView.setVideoURI(Uri.parse("android.resource://"
					+ getActivity().getPackageName() + "/2131034127"));

			videoView
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							try {
								// Detaches the surface, resets the finished player and reattaches
								// the view's holder, so the next setVideoURI starts from a clean
								// player.
								mp.setDisplay(null);
								mp.reset();
								mp.setDisplay(((SurfaceView) view.findViewById(R.id.videoView)).getHolder());
							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								// didPlayed is only set by the handler's code 5 step. Until then
								// each completion restarts either the kick clip (after a kick) or
								// the first clip, which gives a loop.
								if (didPlayed) {

									LinearLayout lay = (LinearLayout) view.findViewById(R.id.layButtons);
									lay.setVisibility(View.VISIBLE);
									
									setInboxButton();
									
									try {
										JSONObject props = new JSONObject();
										// Play styles 0, 1 and 2 map to "vanessa", "friend" and
										// "country". Any other style sends no "watched" event.
										if (diData.preferencesGetPlayStyle() == 0) {
											props.put("type", "vanessa");
					            			mMixpanel.track("watched", props);
										}
										else if (diData.preferencesGetPlayStyle() == 1) {
											props.put("type", "friend");
					            			mMixpanel.track("watched", props);
										}
										
										else if (diData.preferencesGetPlayStyle() == 2) {
											props.put("type", "country");
					            			mMixpanel.track("watched", props);
										}
				            			
				            			} catch (Exception e) {
				            			e.printStackTrace();
				            			}
									

								} else {

									if (didKick) {

										videoView.setVideoURI(Uri.parse("android.resource://"
														+ getActivity().getPackageName() + "/2131034125"));
										videoView.start();

									} else {

										videoView.setVideoURI(Uri.parse("android.resource://"
														+ getActivity().getPackageName() + "/2131034127"));
										videoView.start();

									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					// Runs only after a kick and only once. It hands the player to MyVideoView so
					// its setVolume works. The clip's sound is muted only without a wired headset,
					// and the side panels are made fully transparent.
					if (didKick) {
						if (!didMute) {
							didMute = true;
							videoView.setPlayer(mediaPlayer);
							AudioManager audioManager = (AudioManager) getActivity()
									.getApplicationContext().getSystemService(
											Context.AUDIO_SERVICE);
							// Mute the video's own sound unless headphones are plugged in
							if (!audioManager.isWiredHeadsetOn()) {
								videoView.setVolume(0);
							}

							layL.setAlpha(0f);
							layR.setAlpha(0f);
						}
					}
				}
			});


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The challenge and replay counts come from the server on a new thread, and the badge is
	 * updated back on the UI thread. For example, 2 challenges and 1 replay show "3". If both
	 * counts are 0 or below, the inbox button is hidden.
	 */
	public void setInboxButton() {
		try {

				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						
						try {
							hasChallenge = diData.serverGetChallenges();
							hasReplay = diData.serverGetReplays();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						try { 
							
							// If the fragment has been detached by the time the network call
							// returns, getActivity fails here and the exception is only printed.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									
									try {

										if (hasChallenge <= 0 && hasReplay <= 0) {
											btnInbox.setVisibility(View.GONE);
										} else {

											btnInbox.setVisibility(View.VISIBLE);
											btnInboxText.setText(""+ (hasReplay + hasChallenge));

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
	 * Finds the fixed views, hides the inbox, record and prompt images until they are needed, and
	 * attaches the fade animation to both side panels.
	 */
	private void prepareLayoutsAndButtons(final View view) {
		try {

			btnInbox = (RelativeLayout) view.findViewById(R.id.btnInbox);
			btnInboxText = (TextView) view.findViewById(R.id.btnInboxText);
			btnInbox.setVisibility(View.GONE);

			imgDefenderAvatar = (ImageView) view.findViewById(R.id.defenderImage);
			imgShooterAvatar = (ImageView) view.findViewById(R.id.shooterImage);

			imgRecord = (ImageView) view.findViewById(R.id.btnRecord);
			imgRecord.setVisibility(View.GONE);
			imgRecord.setImageResource(R.anim.mic);
			final AnimationDrawable micAnimation = (AnimationDrawable) imgRecord.getBackground();
			// Posting the start puts it in the view's message queue, so the animation begins after
			// the current layout pass and not while the view is being set up.
			imgRecord.post(new Runnable() {
				@Override
				public void run() {
					if (micAnimation != null) {
						micAnimation.start();
					}
				}
			});

			imgPassion = (ImageView) view.findViewById(R.id.imgPassion);
			imgPassion.setVisibility(View.GONE);

			layR = (LinearLayout) view.findViewById(R.id.layR);
			layL = (LinearLayout) view.findViewById(R.id.layL);

			animFade1 = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeinandout_opac);
			animFade1.setFillAfter(true);

			// Both panels share one Animation instance. Because fill-after is set, each panel
			// keeps the animation's final state when it ends.
			layR.setAnimation(animFade1);
			layL.setAnimation(animFade1);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void prepareNamesAndAvatars(final View view) {

		try {

			// Kept in a field and run on a new thread in multiplayer mode. Each call to this
			// method, including the one from onResume, starts another lookup.
			runnableShooter = new Runnable() {

				@Override
				public void run() {
					try {
						shooterAvatarUrl = diData
								.facebookGetPictureFromId(diData
										.preferencesGetFacebookId());
						// Only set when the picture lookup did not throw, so the download below is
						// skipped if the URL could not be found.
						bExistUrl2 = true;
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (!diData.preferencesGetIfSinglePlayer()) {

						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {

								if (bExistUrl2) {
									try {
										DownloadImageTask task = new DownloadImageTask(imgShooterAvatar, getActivity());
										task.execute(shooterAvatarUrl);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

							}
						});

					} else {
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									imgShooterAvatar.setImageBitmap(diData
											.bitmapGetRoundedShape(BitmapFactory
													.decodeResource(
															getResources(),
															R.drawable.happy)));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			};

			textShooter = (TextView) view.findViewById(R.id.textShooter);
			textDefender = (TextView) view.findViewById(R.id.textDefender);

			// Single-player mode uses the label "Me" and a rounded built-in drawable, with no
			// network call. The defender's name and icon are fixed in both modes.
			if (diData.preferencesGetIfSinglePlayer()) {

				textShooter.setText("Me");
				imgShooterAvatar.setImageBitmap(diData
						.bitmapGetRoundedShape(BitmapFactory.decodeResource(
								getResources(), R.drawable.happy)));

			} else {

				textShooter.setText(diData.preferencesGetName());
				new Thread(runnableShooter).start();

			}

			textDefender.setText("Vanessa");
			imgDefenderAvatar.setImageBitmap(diData
					.bitmapGetRoundedShape(BitmapFactory.decodeResource(
							getResources(), R.drawable.hk_icon_120x120)));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Walks the view tree in depth order. Every TextView gets the Bariol font; this includes
	 * buttons and edit texts, which extend TextView. Other containers are recursed into. Each
	 * recursive call loads the font from assets again.
	 */
	protected void changeFonts(ViewGroup root) {

		Typeface tf = Typeface.createFromAsset(getResources().getAssets(),
				"Bariol_Regular.otf");

		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			if (v instanceof TextView) {
				((TextView) v).setTypeface(tf);
			} else if (v instanceof Button) {
				((Button) v).setTypeface(tf);
			} else if (v instanceof EditText) {
				((EditText) v).setTypeface(tf);
			} else if (v instanceof ViewGroup) {
				changeFonts((ViewGroup) v);
			}
		}
	}

	public void onClickHandler(View view) {

		try {

			switch (view.getId()) {

			case R.id.layL:

				// A side tap counts only once per fragment, and only when an opponent is stored or
				// the game is single-player. didKick is set only 200 ms later, so the timer
				// playKick starts marks a kick at once.
				if (!didKick && timerForVideo == null) {

					if (!diData.preferencesGetOpponentId().equals("")
							|| diData.preferencesGetIfSinglePlayer()) {

						layL.startAnimation(animFade1);
						playKick();
						kick("L");

					}

				}

				break;

			// Follows the same guard and opponent rule as the left panel, but kicks in direction
			// "R".
			case R.id.layR:

				if (!didKick && timerForVideo == null) {

					if (!diData.preferencesGetOpponentId().equals("")
							|| diData.preferencesGetIfSinglePlayer()) {

						layR.startAnimation(animFade1);
						playKick();
						kick("R");
					}
				}

				break;

				case R.id.btnKick :

					{
					
					try {
				    	JSONObject props = new JSONObject();
				    	props.put("type", "kick");
				    	mMixpanel.track("quick_access", props);
						} catch (Exception e) {
						e.printStackTrace();
						}
					
					// The activity is finished before the next one starts, so Back does not return
					// to this screen. Challenges take priority over replays; with neither, a fresh
					// KickActivity opens.
					getActivity().finish();

					if (hasChallenge > 0) {

						Intent intent = new Intent(getActivity(), DefendActivity.class);
						startActivity(intent);

					} else {

						if (hasReplay > 0) {

							Intent intent = new Intent(getActivity(), ReplayActivity.class);
							startActivity(intent);

						} else {

							Intent intent = new Intent(getActivity(), KickActivity.class);
							startActivity(intent);

						}

					}

					}
					
					break;

				
				case R.id.btnBack :

				{
					
					try {
						JSONObject props = new JSONObject();
						props.put("type", "back");
						mMixpanel.track("quick_access", props);
						} catch (Exception e) {
						e.printStackTrace();
						}
					
					getActivity().finish();

				}	
					
					break;
				
				case R.id.btnReplay :

					{
					
					try {
				    	JSONObject props = new JSONObject();
				    	props.put("type", "replay");
				    	mMixpanel.track("quick_access", props);
						} catch (Exception e) {
						e.printStackTrace();
						}
					
					// Stores the current challenge's id as the next replay. challenge is only
					// assigned in the handler's code 1 step, so this button depends on a recording
					// having been processed.
					diData.preferencesSetNextReplay(challenge.getChallengeId());
					getActivity().finish();
					
					Intent intent = new Intent(getActivity(), ReplayActivity.class);
					startActivity(intent);

					}
					
					break;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts two one-shot timers, each on its own thread and each posting to the UI thread. At 200
	 * ms the kick clip starts and didKick is set. At 5500 ms the record and prompt images are
	 * hidden and the video volume is set back to 100.
	 */
	public void playKick() {

		timerForVideo = new Timer();
		timerForVideo.schedule(new TimerTask() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							videoView.setVideoURI(Uri.parse("android.resource://"
									+ getActivity().getPackageName() + "/2131034125"));
							videoView.start();
							didKick = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}, 200);

		timerAfterRecording = new Timer();
		timerAfterRecording.schedule(new TimerTask() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							imgRecord.setVisibility(View.GONE);
							imgPassion.setVisibility(View.GONE);
							videoView.setVolume(100);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}, 5500);

	}

	private void prepareHandler() {
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.arg1 > 0) {
						if (msg.arg1 == 1) {

							// Stops the level polling, then on a worker thread loads the challenge
							// for the stored next-replay id and downloads its defend sound.
							// DownloadFileTask is given code 4 so it can report back on this
							// handler.
							Runnable runnable = new Runnable() {
								@Override
								public void run() {

									try {
										if (timerForDecibel != null) {
											timerForDecibel.cancel();
											timerForDecibel.purge();
											timerForDecibel = null;
										}
									} catch (Exception e) {
										e.printStackTrace();
									}

									try {

										didRecorded = true;

										challenge = diData
												.serverGetChallenge(diData
														.preferencesGetNextReplay());
										DownloadFileTask task = new DownloadFileTask(handler, 4, getActivity().getApplicationContext());
										task.execute(challenge.getDefendSoundClipUrl());

									} catch (Exception e) {
										e.printStackTrace();
									}

								}
							};

							new Thread(runnable).start();

						} else if (msg.arg1 == 3) {
							// Code 3 shows a generic error and closes the activity.
							Toast.makeText(
									getActivity().getApplicationContext(),
									"An error has occurred. Try again later.",
									Toast.LENGTH_LONG).show();
							getActivity().finish();
						} else if (msg.arg1 == 4) {

							// Both branches send code 5 straight away, so the outcome clip starts
							// at once. Only when a file path is stored under key 4 is that
							// downloaded file also opened and prepared for playback.
							if (diData.preferencesGetMoviePath(msg.arg1)
									.equals("")) {
								Message msgToHandler = new Message();
								msgToHandler.arg1 = 5;
								handler.sendMessage(msgToHandler);
							} else {

								Message msgToHandler = new Message();
								msgToHandler.arg1 = 5;
								handler.sendMessage(msgToHandler);

								didPlayedFirst = true;

								FileInputStream fis = getActivity()
										.openFileInput(
												diData.preferencesGetMoviePath(msg.arg1));

								movieMediaPlayer.reset(); // Reinicia el
															// objeto

								movieMediaPlayer.setLooping(false);
								movieMediaPlayer
										.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
											@Override
											public void onCompletion(
													MediaPlayer mp) {

												try {
													mp.setDisplay(null);
													mp.reset();
													mp.setDisplay(((SurfaceView) view.findViewById(R.id.videoView)).getHolder());
												} catch (Exception e) {
													e.printStackTrace();
												}

												try {
													// After the downloaded clip finishes, its file is
													// deleted. The path is read again from preferences
													// at that point.
													File fdelete = getActivity().getFileStreamPath(diData.preferencesGetMoviePath(4));
													fdelete.delete();
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});

								try {
									movieMediaPlayer.setDataSource(fis
											.getFD());
									movieMediaPlayer.prepare();
								} catch (Exception e) {
									e.printStackTrace();
								}
								fis.close();

								// The downloaded clip starts 5000 ms after being queued, which is
								// 5000 ms after the outcome clip was started by the code 5
								// message.
								timerForPlaying = new Timer();
								timerForPlaying.schedule(new TimerTask() {
									@Override
									public void run() {
										getActivity().runOnUiThread(
												new Runnable() {
													@Override
													public void run() {

														try {

															movieMediaPlayer
																	.start();

														} catch (Exception e) {
															e.printStackTrace();
														}

													}
												});
									}
								}, 5000);
							}
						} else if (msg.arg1 == 5) {

							// The clip is chosen from the challenge fields. With goal "Y", only
							// shoot direction "R" versus anything else matters. Otherwise the
							// shoot/defend pairs R/R, L/L, RO/L, LO/R, RO/R and LO/L each have a
							// resource id, and any other pair falls back to the LO/L id.
							if (challenge.getGoal().equals("Y")) {

								if (challenge.getShootDirection().equals("R")) {

									videoView
											.setVideoURI(Uri.parse("android.resource://"
													+ getActivity().getPackageName()
													+ "/2131034119"));

								} else {

									videoView
											.setVideoURI(Uri.parse("android.resource://"
													+ getActivity().getPackageName()
													+ "/2131034118"));

								}

							} else {

								if (challenge.getShootDirection().equals("R")
										&& challenge.getDefendDirection()
												.equals("R")) {

									videoView.setVideoURI(Uri.parse("android.resource://"
											+ getActivity().getPackageName()
											+ "/2131034123"));

								} else if (challenge.getShootDirection().equals("L")
										&& challenge.getDefendDirection().equals("L")) {

									videoView.setVideoURI(Uri.parse("android.resource://"
											+ getActivity().getPackageName()
											+ "/2131034122"));

								} else if (challenge.getShootDirection().equals("RO")
										&& challenge.getDefendDirection().equals("L")) {

									videoView.setVideoURI(Uri.parse("android.resource://"
											+ getActivity().getPackageName()
											+ "/2131034117"));

								} else if (challenge.getShootDirection().equals("LO")
										&& challenge.getDefendDirection().equals("R")) {

									videoView.setVideoURI(Uri.parse("android.resource://"
											+ getActivity().getPackageName()
											+ "/2131034116"));

								} else if (challenge.getShootDirection().equals("RO")
										&& challenge.getDefendDirection().equals("R")) {

									videoView.setVideoURI(Uri.parse("android.resource://"
											+ getActivity().getPackageName()
											+ "/2131034121"));

								} else if (challenge.getShootDirection().equals("LO")
										&& challenge.getDefendDirection().equals("L")) {

									videoView.setVideoURI(Uri.parse("android.resource://"
											+ getActivity().getPackageName()
											+ "/2131034120"));

								} else {

									videoView.setVideoURI(Uri.parse("android.resource://"
											+ getActivity().getPackageName()
											+ "/2131034120"));

								}

							}

							// Setting didPlayed makes the next completion show the buttons. The
							// challenge is then marked as seen on the server from a worker thread.
							videoView.start();
							didPlayed = true;

							Runnable runnable = new Runnable() {
								@Override
								public void run() {

									try {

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
	 * Logs a "shoot" event only for play style 0, then shows the mic and prompt images. After 200
	 * ms it starts recording and shooting toward the stored opponent, and results arrive on the
	 * handler.
	 */
	public void kick(final String direction) {
		
		try {
			JSONObject props = new JSONObject();
			
			if (diData.preferencesGetPlayStyle() == 0) {
				props.put("type", "vanessa");
    			mMixpanel.track("shoot", props);
			}
			
			} catch (Exception e) {
			e.printStackTrace();
			}
		
		imgRecord.setVisibility(View.VISIBLE);
		imgPassion.setVisibility(View.VISIBLE);

		timerForRecording = new Timer();
		timerForRecording.schedule(new TimerTask() {
			@Override
			public void run() {

				try {
					diData.audioStartRecordingAndShootToVanessa(direction,
							diData.preferencesGetOpponentId(), handler);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}, 200);

		try {

			this.timerForDecibel = new Timer();
			// Samples the amplitude every 500 ms, starting 200 ms after the kick. Because
			// lastDecibel starts at 0, any positive first sample turns the prompt green. If the
			// previous sample was 1000, a new 400 turns it red (500 > 400), 3500 turns it green
			// (3000 < 3500), and 800 leaves it unchanged.
			timerForDecibel.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						amplitude = diData.audioGetAmplitude();
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									Log.i("#################################",
											"#####" + "2/"
													+ (lastDecibel / 2) + "#####"
													+ "3*" + (lastDecibel * 3)
													+ "####" + amplitude);
									if ((lastDecibel / 2) > amplitude) {
										imgPassion
												.setImageDrawable(getActivity()
														.getResources()
														.getDrawable(
																R.drawable.saysometing_red));
									}
									if ((lastDecibel * 3) < amplitude) {
										imgPassion
												.setImageDrawable(getActivity()
														.getResources()
														.getDrawable(
																R.drawable.saysometing_green));
									}
									lastDecibel = amplitude;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 200, 500);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Given to UiLifecycleHelper in onCreateView. Every Facebook session state change is forwarded
	 * to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		try {
			if (state.isOpened()) {

			} else if (state.isClosed()) {

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			// Only results with the re-auth code go to the Facebook helper. For any other request,
			// when the play style is not 0, this screen closes and KickActivity is started again.
			if (requestCode == REAUTH_ACTIVITY_CODE) {
				uiHelper.onActivityResult(requestCode, resultCode, data);
			} else {
				
				if(diData.preferencesGetPlayStyle() != 0)
				{
					getActivity().finish();
					Intent intent = new Intent(getActivity(), KickActivity.class);
					startActivity(intent);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On the first showing this runs right after onCreateView, so the names, avatars and video
		// start are applied a second time. In multiplayer mode that also starts another picture
		// lookup.
		prepareNamesAndAvatars(view);
		try {
			videoView.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels the level timer so it no longer posts to a destroyed activity, releases the clip
	 * player, and flushes queued Mixpanel events.
	 */
	@Override
	public void onDestroy() {
		try {
			if (timerForDecibel != null) {
				timerForDecibel.cancel();
				timerForDecibel.purge();
				timerForDecibel = null;
			}
			movieMediaPlayer.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			mMixpanel.flush();
			} catch (Exception e) {
			e.printStackTrace();
			}
		
		
		super.onDestroy();
	}
}
