/*
 * Runs the screen where the player defends against a shot. A background thread loads the next
 * challenge to defend and fills in the shooter and defender names and avatars, while an idle clip
 * loops until the player taps the left or right zone. The tap sends the defend to the server, then
 * a Handler keyed on msg.arg1 drives the rest: 1 plays the shooter's stored sound, 3 plays the
 * outcome clip and starts recording, and 2 ends the level-meter timer. Fields such as challenge,
 * defendChallengeFinished, didKick, didPlayed and the timers are shared between worker threads and
 * the UI thread, and every UI change is posted back with runOnUiThread.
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

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DefendFragment extends Fragment {

    /**
     * Result returned by serverDefend in playDefend. Its goal flag and directions choose the
     * outcome clip, and its challenge id is used for recording and replay. It stays null until
     * serverDefend returns, which chooseVideo checks before using it.
     */
    ChallengeItem defendChallengeFinished;
    private LinearLayout layR;
    private LinearLayout layL;
    /**
     * Plays the idle clip first and then the outcome clip. Its completion listener decides whether
     * the idle clip loops again or the end buttons appear.
     */
    public MyVideoView videoView;
    /**
     * Plays the shooter's sound file for message 1. It is created in onCreateView and released in
     * onDestroy.
     */
    private MediaPlayer movieMediaPlayer;

    public DataInterface diData;
    /**
     * Created in prepareHandler, which runs from onCreateView, so handleMessage runs on the UI
     * thread that built the views.
     */
    private Handler handler;

    private ImageView imgDefenderAvatar;
    private ImageView imgShooterAvatar;
    /**
     * Set on a worker thread in runnableDefender, then read by the UI runnable that thread posts.
     */
    private String defenderAvatarUrl = "";
    private String shooterAvatarUrl = "";
    private TextView textShooter;
    private TextView textDefender;

    /**
     * Filled by the worker thread in prepareChallengeData. A zone tap that arrives before it is
     * set throws inside onClickHandler, and the catch there ends the tap.
     */
    private ChallengeItem challenge;

    //make the button blink on click
    private Animation animFade1;

    /**
     * didKick becomes true on message 2 and didPlayed once an outcome clip is chosen. While both
     * are false, the completion listener keeps looping the idle clip. Once either is true, it
     * shows the end buttons instead.
     */
    private boolean didKick = false;
    private boolean didPlayed = false;
    private ImageView imgRecord;
    private ImageView imgPassion;

    /**
     * Inbox badge, shown only when setInboxButton finds pending challenges or replays.
     */
    public RelativeLayout btnInbox;
    public TextView btnInboxText;
    public boolean bFinished = false;
    /**
     * Counts fetched by setInboxButton. btnKick reads them to pick the next screen, and they stay
     * 0 until a fetch succeeds.
     */
    public int hasChallenge = 0;
    public int hasReplay = 0;

    /**
     * Shown while the shooter's sound clip downloads, and hidden again when message 1 arrives.
     */
    public LinearLayout layProgressBar;

    /**
     * Both runnables are built by prepareNamesAndAvatars and run on their own threads. They must
     * exist before prepareChallengeData's UI step starts a thread with runnableShooter.
     */
    public Runnable runnableShooter;
    public Runnable runnableDefender;
    /**
     * timerForDecibel repeats until message 2 or onDestroy cancels it. timerAfterRecording fires
     * once to hide the microphone and prompt images.
     */
    public Timer timerForDecibel;
    public Timer timerAfterRecording;
    /**
     * amplitude is written by the decibel timer thread and read on the UI thread. lastDecibel
     * holds the previous sample so each new one can be compared against it.
     */
    private double amplitude = 0;
    private double lastDecibel = 0;
    private boolean bExistUrl1;
    private boolean bExistUrl2;

    /**
     * Single-shot timer that starts recording 5000 ms after the outcome clip begins in
     * chooseVideo.
     */
    public Timer timerForRecording;
    /**
     * If getInstance throws, this stays null, and the tracking in playDefend then fails inside its
     * own try.
     */
    MixpanelAPI mMixpanel;

    /**
     * Builds the screen step by step, each step in its own try so one failure doesn't stop the
     * rest. diData must exist before prepareLayoutsAndButtons reads the player name from it. The
     * views must be found before prepareChallengeData's thread writes to them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_defend, container, false);

        try {
            mMixpanel =
                    MixpanelAPI.getInstance(getActivity().getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            diData = new DataInterface(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            prepareHandler();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reset so the new view starts by looping the idle clip rather than showing the end
        // buttons.
        didKick = false;

        try {
            prepareLayoutsAndButtons(view);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            prepareChallengeData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            prepareVideoView(view);
            // Starts the idle clip at once. Its completion listener restarts it for as long as
            // neither didKick nor didPlayed is set.
            videoView.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Created here, before any tap, so message 1 always finds a player to load the
            // shooter's sound into.
            movieMediaPlayer = new MediaPlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            layProgressBar = (LinearLayout) view.findViewById(R.id.layProgressBar);
            layProgressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Assumes the inflated root is a LinearLayout. If it isn't, the cast throws, the catch
            // swallows it and the default fonts remain.
            changeFonts((LinearLayout) view);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Loads the challenge off the UI thread, stores the opponent id in preferences, then posts the
     * name and avatar work back to the UI thread.
     */
    private void prepareChallengeData() {
        //take the challenge data from the server
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {

                    challenge = diData.serverGetChallenge(diData.preferencesGetNextDefend());

                    // Chooses the opponent id in this order: the shooter's country code for a
                    // country challenge, then the Facebook id, then the plain user id. For
                    // example, a Facebook id that is the literal string "null" skips to
                    // getShootUserId.
                    if (challenge.getCountryChallenge()) {
                        diData.preferencesSetOpponentId(challenge.getShootCountryCode());
                    } else if (!challenge.getShootFbUserId().equals("") && !challenge.getShootFbUserId().equals("null")) {
                        diData.preferencesSetOpponentId(challenge.getShootFbUserId());
                    } else {
                        diData.preferencesSetOpponentId(challenge.getShootUserId());
                    }

                    try {
                        // Adds the opponent to the stored wild-card value only when that value
                        // doesn't already contain its id, so repeated defends against the same
                        // opponent don't add it twice.
                        if (!diData.preferencesGetOpponentWildCard().contains(diData.preferencesGetOpponentId())) {
                            diData.preferencesSetOpponentsWildCard(diData.preferencesGetOpponentId());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //do the UI
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Must run first because it builds runnableShooter, which the
                                // branches below start on new threads.
                                prepareNamesAndAvatars();//sets the name of shooter and defender and takes there pictures

                                // Play style 2 or a usable Facebook id takes this branch. Style 2
                                // draws the country directly, and otherwise the Facebook name is
                                // fetched and the avatar thread started.
                                if ((!challenge.getShootFbUserId().equals("") && !challenge.getShootFbUserId().equals("null")) || (diData.preferencesGetPlayStyle() == 2)) {

                                    if (diData.preferencesGetPlayStyle() == 2) {

                                        // In style 2 the opponent id is replaced by the shooter's
                                        // country code, even when the challenge wasn't flagged as
                                        // a country challenge above.
                                        diData.preferencesSetOpponentId(challenge.getShootCountryCode());
                                        CountryItem country = diData.countryGetData(challenge.getShootCountryCode());
                                        diData.preferencesSetOpponentName(country.getFifa());
                                        textShooter.setText(country.getFifa());
                                        imgShooterAvatar.setImageBitmap(diData
                                                .bitmapGetRoundedShape(BitmapFactory.decodeResource(getResources(),
                                                        country.getDrawableUrl())));

                                    } else {
                                        diData.facebookGetNameFromId(challenge.getShootFbUserId(), textShooter);
                                        Thread threadFB = new Thread(runnableShooter);
                                        threadFB.start();
                                    }

                                } else {
                                    // With no usable Facebook id, the plain user id is passed to
                                    // the same name lookup instead.
                                    diData.facebookGetNameFromId(challenge.getShootUserId(), textShooter);
                                    Thread threadFB = new Thread(runnableShooter);
                                    threadFB.start();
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
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Walks the view tree depth first and applies the typeface to every TextView. Because Button
     * and EditText extend TextView, the first branch already covers them, and other ViewGroups are
     * entered recursively. The font asset is loaded again on every recursive call.
     */
    protected void changeFonts(ViewGroup root) {
        Typeface tf = Typeface.createFromAsset(getResources().getAssets(), "Bariol_Regular.otf");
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

    /**
     * Loads the idle clip and installs the listeners that control what happens after each clip
     * ends and when a new clip is prepared.
     */
    private void prepareVideoView(final View view) {
        try {
            videoView = (MyVideoView) view.findViewById(R.id.videoView);

            videoView.setVideoURI(Uri
                    .parse("android.resource://"
                            + getActivity().getPackageName()
                            + "/2131034126"));

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {

                    try {
                        // Clears the finished player, resets it, then attaches it back to the
                        // videoView surface so the next clip set on videoView has somewhere to
                        // draw.
                        mediaPlayer.setDisplay(null);
                        mediaPlayer.reset();
                        mediaPlayer.setDisplay(((SurfaceView) view.findViewById(R.id.videoView)).getHolder());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Log.i("$$$$$$$$$$$$$$$$$$$", "setOnCompletionListener");
                        //do something when the media player is completed
                        if (didKick || didPlayed) {
                            Log.i("$$$$$$$$$$$$$$$$$$$", "didKick");
                            LinearLayout lay = (LinearLayout) view.findViewById(R.id.layButtons);
                            lay.setVisibility(View.VISIBLE);
                            setInboxButton();

                        } else {
                            if (!didPlayed) {
                                Log.i("$$$$$$$$$$$$$$$$$$$", "!!!!!!!!!!didKick");
                                videoView.setVideoURI(Uri
                                        .parse("android.resource://"
                                                + getActivity().getPackageName()
                                                + "/2131034126"));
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
                    // Stores the prepared player on videoView so later calls on videoView, such as
                    // setVolume during recording, work with the player in use.
                    videoView.setPlayer(mediaPlayer);
                    // Once a kick is done, every newly prepared clip hides both zones again, so
                    // they don't reappear over the outcome clip.
                    if (didKick) {
                        layL.setAlpha(0);
                        layR.setAlpha(0);
                    }

                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the shooter and defender runnables, then sets the defender's name and avatar straight
     * away on the calling thread. The shooter runnable only posts UI work, except in play style 1,
     * where it fetches the picture URL first on its own thread.
     */
    private void prepareNamesAndAvatars() {

        try {

            runnableShooter = new Runnable() {
                @Override
                public void run() {

                    // Single player with style 0 or 1, and multiplayer style 0, both show the same
                    // fixed shooter name and the app icon as the avatar.
                    if (diData.preferencesGetIfSinglePlayer() && (diData.preferencesGetPlayStyle() == 0 || diData.preferencesGetPlayStyle() == 1)) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    textShooter.setText("Vanessa");
                                    imgShooterAvatar.setImageBitmap(diData
                                            .bitmapGetRoundedShape(BitmapFactory.decodeResource(getResources(),
                                                    R.drawable.hk_icon_120x120)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else if (diData.preferencesGetPlayStyle() == 0) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    textShooter.setText("Vanessa");
                                    imgShooterAvatar.setImageBitmap(diData
                                            .bitmapGetRoundedShape(BitmapFactory.decodeResource(getResources(),
                                                    R.drawable.hk_icon_120x120)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else if (diData.preferencesGetPlayStyle() == 1) {

                        try {
                            // The Facebook picture lookup runs on this worker thread. The image
                            // itself is then loaded by DownloadImageTask, started from the UI
                            // thread.
                            shooterAvatarUrl = diData.facebookGetPictureFromId(diData.preferencesGetOpponentId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    textShooter.setText(diData.preferencesGetOpponentName());
                                    DownloadImageTask d = new DownloadImageTask(imgShooterAvatar, getActivity());
                                    d.execute(shooterAvatarUrl);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else if (diData.preferencesGetPlayStyle() == 2) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Style 2 shows the shooter's country name and its drawable as
                                    // a rounded avatar.
                                    CountryItem country = diData.countryGetData(challenge.getShootCountryCode());
                                    textShooter.setText(country.getFifa());
                                    imgShooterAvatar.setImageBitmap(diData
                                            .bitmapGetRoundedShape(BitmapFactory.decodeResource(getResources(),
                                                    country.getDrawableUrl())));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }

                }
            };

            runnableDefender = new Runnable() {
                @Override
                public void run() {

                    // In multiplayer the defender's picture comes from the player's own Facebook
                    // id. In single player, "Me" and a fixed drawable are shown instead.
                    if (!diData.preferencesGetIfSinglePlayer()) {

                        try {
                            defenderAvatarUrl = diData.facebookGetPictureFromId(diData.preferencesGetFacebookId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    DownloadImageTask d = new DownloadImageTask(imgDefenderAvatar, getActivity());
                                    d.execute(defenderAvatarUrl);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    textDefender.setText("Me");
                                    imgDefenderAvatar.setImageBitmap(diData
                                            .bitmapGetRoundedShape(BitmapFactory.decodeResource(getResources(),
                                                    R.drawable.happy)));

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                }
            };
            // Sets the defender on the calling thread. Single player with style 0 or 1 gets "Me";
            // styles 0 and 1 otherwise get the stored name plus a thread for the picture; style 2
            // gets the defending country.
            if (diData.preferencesGetIfSinglePlayer() && (diData.preferencesGetPlayStyle() == 0 || diData.preferencesGetPlayStyle() == 1)) {
                textDefender.setText("Me");
                imgDefenderAvatar.setImageBitmap(diData
                        .bitmapGetRoundedShape(BitmapFactory.decodeResource(getResources(),
                                R.drawable.happy)));

            } else if (diData.preferencesGetPlayStyle() == 0) {
                textDefender.setText(diData.preferencesGetName());
                Thread threadFB = new Thread(runnableDefender);
                threadFB.start();
            } else if (diData.preferencesGetPlayStyle() == 1) {
                textDefender.setText(diData.preferencesGetName());
                Thread threadFB = new Thread(runnableDefender);
                threadFB.start();
            } else if (diData.preferencesGetPlayStyle() == 2) {
                CountryItem country = diData.countryGetData(challenge.getDefendCountryCode());
                textDefender.setText(country.getFifa());
                imgDefenderAvatar.setImageBitmap(diData
                        .bitmapGetRoundedShape(BitmapFactory.decodeResource(getResources(),
                                country.getDrawableUrl())));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the views and sets their starting state. The inbox badge, microphone and prompt start
     * hidden, the microphone animation is started, and the shared fade animation is attached to
     * both zones.
     */
    private void prepareLayoutsAndButtons(View view) {
        try {
            btnInbox = (RelativeLayout) view.findViewById(R.id.btnInbox);
            btnInboxText = (TextView) view.findViewById(R.id.btnInboxText);
            btnInbox.setVisibility(View.GONE);
            imgDefenderAvatar = (ImageView) view.findViewById(R.id.defenderImage);
            imgShooterAvatar = (ImageView) view.findViewById(R.id.shooterImage);


            imgRecord = (ImageView) view.findViewById(R.id.btnRecord);
            imgRecord.setVisibility(View.GONE);
            // The animation is taken from the view's background, not from the image just set, and
            // is null-checked before use. The start is posted to the view's queue, so it runs on
            // the UI thread once the view is attached.
            imgRecord.setImageResource(R.anim.mic);
            final AnimationDrawable micAnimation = (AnimationDrawable) imgRecord.getBackground();
            imgRecord.post(new Runnable() {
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
            // Keeps the view at the animation's end state after it finishes, instead of snapping
            // back.
            animFade1.setFillAfter(true);
            layR.setAnimation(animFade1);
            layL.setAnimation(animFade1);
            textShooter = (TextView) view.findViewById(R.id.textShooter);
            textDefender = (TextView) view.findViewById(R.id.textDefender);
            // Default defender name. prepareNamesAndAvatars later replaces it depending on the
            // play style.
            textDefender.setText(diData.preferencesGetName());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handler for the defend flow. arg1 1 plays the shooter's sound, 2 ends recording, and 3 plays
     * the outcome clip and starts recording at once. Any other value, including 0, is ignored.
     */
    private void prepareHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.arg1 > 0) {

                        if (msg.arg1 == 1)//Defend
                        {
                            Log.i("$$$$$$$$$$$$$$$$$$$", "defendPlayShooterSound");
                            layProgressBar.setVisibility(View.GONE);


                            // With no stored file for slot 1 there is no shooter sound to play, so
                            // the flow skips straight to message 3.
                            if (diData.preferencesGetMoviePath(msg.arg1).equals("")) {
                                Message msg3 = new Message();
                                msg3.arg1 = 3;
                                handler.sendMessage(msg3);
                            } else {

                                // Opens the stored file from the app's private storage, using the
                                // name saved in preferences for slot 1.
                                FileInputStream is = getActivity().openFileInput(diData.preferencesGetMoviePath(msg.arg1));

                                // Set before start so that when the shooter's sound ends,
                                // chooseVideo plays the outcome clip and schedules the recording.
                                movieMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        chooseVideo();
                                    }
                                });


                                try {
                                    movieMediaPlayer.setDataSource(is.getFD());

                                    movieMediaPlayer.prepare();
                                    movieMediaPlayer.start();
                                } catch (Exception e) {
                                    // If the file can't be loaded or played, the flow falls back
                                    // to message 3, which plays the outcome and records without
                                    // the delay chooseVideo uses.
                                    Message msg3 = new Message();
                                    msg3.arg1 = 3;
                                    handler.sendMessage(msg3);
                                    e.printStackTrace();
                                }
                                // The player keeps its own reference to the descriptor after
                                // setDataSource, so the stream can be closed here.
                                is.close();


                            }

                        } else if (msg.arg1 == 2)//Record Defender Scucceeded
                        {
                            Log.i("$$$$$$$$$$$$$$$$$$$", "defendStopRecordingDefenderSound");
                            try {
                                // Stops the level sampling. purge drops the cancelled tasks, and
                                // clearing the field means a second message 2 skips this block.
                                if (timerForDecibel != null) {
                                    timerForDecibel.cancel();
                                    timerForDecibel.purge();
                                    timerForDecibel = null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Turns the clip's sound back up, since chooseVideo sets the volume to
                            // 0 during recording when no wired headset is on.
                            videoView.setVolume(100);
                            // Marks the kick as done, so the next clip completion shows the end
                            // buttons instead of looping.
                            didKick = true;
                            imgRecord.setVisibility(View.GONE);
                            imgPassion.setVisibility(View.GONE);

                        } else if (msg.arg1 == 3)//Play energy Sound succeeded
                        {
                            // Set before the clip is chosen, so this outcome clip's completion
                            // shows the end buttons.
                            didPlayed = true;
                            Log.i("$$$$$$$$$$$$$$$$$$$", "defendRecordDefenderSound");
                            try {
                                // Same clip table as chooseVideo. A goal picks a clip by shot
                                // direction, "R" or anything else. No goal picks by the shot and
                                // defend pair, and unmatched pairs use the last clip. For example,
                                // shot "LO" with defend "R" picks the fourth no-goal clip. If
                                // defendChallengeFinished or one of its fields is null, the catch
                                // shows the error and finishes, but the code below still runs.
                                if (defendChallengeFinished.getGoal().equals("Y")) {//GOAL
                                    if (defendChallengeFinished.getShootDirection().equals("R"))
                                        videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034119"));
                                    else
                                        videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034118"));
                                } else//NO GOAL
                                {
                                    if (defendChallengeFinished.getShootDirection().equals("R") && defendChallengeFinished.getDefendDirection().equals("R"))
                                        videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034123"));
                                    else if (defendChallengeFinished.getShootDirection().equals("L") && defendChallengeFinished.getDefendDirection().equals("L"))
                                        videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034122"));
                                    else if (defendChallengeFinished.getShootDirection().equals("RO") && defendChallengeFinished.getDefendDirection().equals("L"))
                                        videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034117"));
                                    else if (defendChallengeFinished.getShootDirection().equals("LO") && defendChallengeFinished.getDefendDirection().equals("R"))
                                        videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034116"));
                                    else if (defendChallengeFinished.getShootDirection().equals("RO") && defendChallengeFinished.getDefendDirection().equals("R"))
                                        videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034121"));
                                    else if (defendChallengeFinished.getShootDirection().equals("LO") && defendChallengeFinished.getDefendDirection().equals("L"))
                                        videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034120"));
                                    else
                                        videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034120"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_while_comunicating), Toast.LENGTH_SHORT).show();
                                getActivity().finish();
                            }
                            // Starts whichever outcome clip was set above.
                            videoView.start();
                            try {
                                imgRecord.setVisibility(View.VISIBLE);
                                imgPassion.setVisibility(View.VISIBLE);
                                // Unlike chooseVideo, recording starts right away here. The
                                // microphone and prompt hide after 5000 ms, and no decibel timer
                                // is started, so the prompt image isn't updated on this path.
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

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                }, 5000);

                                // The handler is passed in so the recording code can post messages
                                // back to this screen.
                                diData.audioStartRecordingAndDefend(defendChallengeFinished.getChallengeId(), handler);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

    }

    /**
     * Runs when the shooter's sound ends and works in three stages. It plays the outcome clip,
     * then after 5000 ms shows the microphone and starts recording. From 5200 ms on, it samples
     * the level every 500 ms and colours the prompt. A missing defend result shows the error and
     * closes the screen before any of this.
     */
    private void chooseVideo() {
        didPlayed = true;
        try {

            if (defendChallengeFinished==null){
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_while_comunicating), Toast.LENGTH_SHORT).show();
                getActivity().finish();
                return;
            }
            if (defendChallengeFinished.getGoal().equals("Y")) {//GOAL
                if (defendChallengeFinished.getShootDirection().equals("R"))
                    videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034119"));
                else
                    videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034118"));
            } else//NO GOAL
            {
                if (defendChallengeFinished.getShootDirection().equals("R") && defendChallengeFinished.getDefendDirection().equals("R"))
                    videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034123"));
                else if (defendChallengeFinished.getShootDirection().equals("L") && defendChallengeFinished.getDefendDirection().equals("L"))
                    videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034122"));
                else if (defendChallengeFinished.getShootDirection().equals("RO") && defendChallengeFinished.getDefendDirection().equals("L"))
                    videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034117"));
                else if (defendChallengeFinished.getShootDirection().equals("LO") && defendChallengeFinished.getDefendDirection().equals("R"))
                    videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034116"));
                else if (defendChallengeFinished.getShootDirection().equals("RO") && defendChallengeFinished.getDefendDirection().equals("R"))
                    videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034121"));
                else if (defendChallengeFinished.getShootDirection().equals("LO") && defendChallengeFinished.getDefendDirection().equals("L"))
                    videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034120"));
                else
                    videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034120"));
            }


            videoView.start();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_while_comunicating), Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }

        try {

            // Recording starts 5000 ms after the outcome clip starts. The clip is muted only when
            // no wired headset is on.
            timerForRecording = new Timer();
            timerForRecording.schedule(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AudioManager am = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                                if (!am.isWiredHeadsetOn()) {
                                    videoView.setVolume(0);
                                }
                                imgRecord.setVisibility(View.VISIBLE);
                                imgPassion.setVisibility(View.VISIBLE);
                                diData.audioStartRecordingAndDefend(defendChallengeFinished.getChallengeId(), handler);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }, 5000);
        } catch (Exception e) {
            e.printStackTrace();
            // If this timer can't be scheduled, the decibel timer below is never started.
            return;
        }

        try {
            timerForDecibel = new Timer();
            // Begins at 5200 ms, just after recording starts at 5000 ms, and then runs every 500
            // ms. The prompt turns red when the level falls below half the previous sample, and
            // green when it is more than three times it. For example, with a previous sample of
            // 1000, a new 400 gives red (500 > 400), 3500 gives green (3000 < 3500) and 1500
            // changes nothing. Because lastDecibel starts at 0, any first sample above 0 gives
            // green.
            timerForDecibel.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // The sample is read on the timer thread and compared on the UI thread. A
                        // later sample can overwrite amplitude before the posted runnable reads
                        // it.
                        amplitude = diData.audioGetAmplitude();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.i("#################################", "#####2/" + (lastDecibel / 2.0) + "#####3*" + (lastDecibel * 3.0) + "####" + amplitude);
                                    if (lastDecibel / 2.0 > amplitude) {
                                        imgPassion.setImageDrawable(getActivity()
                                                .getResources().getDrawable(R.drawable.saysometing_red));
                                    }
                                    if (lastDecibel * 3.0 < amplitude) {
                                        imgPassion.setImageDrawable(getActivity()
                                                .getResources().getDrawable(R.drawable.saysometing_green));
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

            }, 5200, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches clicks by view id. The zones store the defend direction and start playDefend.
     * btnKick closes this screen and opens the next one, btnReplay opens the replay of this
     * defend, and btnBack just closes.
     */
    public void onClickHandler(View view) {
        try {
            switch (view.getId()) {

                case R.id.layL:
                    // A zone counts only when an opponent id is stored. Otherwise the defend is
                    // reported with an empty clip URL, completed on a worker thread, and the
                    // screen shows the error and closes.
                    if (!diData.preferencesGetOpponentId().equals("")) {

                        challenge.setDefendDirection("L");

                        layL.startAnimation(animFade1);
                        playDefend("L");

                    } else {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                diData.serverDefend(challenge.getChallengeId(), "", "L");
                                diData.serverDefendComplete(challenge.getChallengeId());
                            }
                        };
                        Thread thread = new Thread(runnable);
                        thread.start();
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_while_comunicating), Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }
                    break;
                case R.id.layR:
                    if (!diData.preferencesGetOpponentId().equals("")) {

                        challenge.setDefendDirection("R");

                        layR.startAnimation(animFade1);
                        playDefend("R");
                    } else {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                diData.serverDefend(challenge.getChallengeId(), "", "R");
                                diData.serverDefendComplete(challenge.getChallengeId());
                            }
                        };
                        Thread thread = new Thread(runnable);
                        thread.start();
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_while_comunicating), Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }
                    break;

                case R.id.btnKick:
                    getActivity().finish();

                    // Opens the next screen in this order: a waiting challenge, then a waiting
                    // replay, then a new kick. The counts come from setInboxButton and stay 0 if
                    // it hasn't finished.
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
                case R.id.btnBack:
                    getActivity().finish();
                    break;
                case R.id.btnReplay:
                    // Stores the finished challenge's id for ReplayActivity to read. If no defend
                    // result exists yet, this throws and the screen stays open.
                    diData.preferencesSetNextReplay(defendChallengeFinished.getChallengeId());
                    getActivity().finish();

                    Intent intent1 = new Intent(getActivity(), ReplayActivity.class);
                    startActivity(intent1);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the pending challenge and replay counts on a worker thread, then shows their sum on
     * the badge. For example, 2 challenges and 1 replay show "3". If both are 0, the badge is
     * hidden. If the fetch throws, the previous counts are used.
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


                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (hasChallenge > 0 || hasReplay > 0) {
                                        btnInbox.setVisibility(View.VISIBLE);
                                        btnInboxText.setText("" + (hasReplay + hasChallenge));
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
            Thread thread = new Thread(runnable);
            thread.start();

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Runs the defend after a zone tap. It tracks a "defend" event typed by play style, then sends
     * the defend on a worker thread. Next, it either downloads the shooter's sound, which leads to
     * message 1, or goes straight to message 3 when there is no sound URL. Any failure while
     * sending shows the error and closes the screen.
     */
    public void playDefend(final String defendDirection) {
        //if the area is chosen do the defend...
        try {

            JSONObject props = new JSONObject();
            // Play styles 0, 1 and 2 map to the event types "vanessa", "friend" and "country". Any
            // other style sends no event.
            if (diData.preferencesGetPlayStyle() == 0) {
                props.put("type", "vanessa");
                mMixpanel.track(
                        "defend", props
                );

            } else if (diData.preferencesGetPlayStyle() == 1) {
                props.put("type", "friend");
                mMixpanel.track(
                        "defend", props
                );

            } else if (diData.preferencesGetPlayStyle() == 2) {
                props.put("type", "country");
                mMixpanel.track(
                        "defend", props
                );

            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Hides both zones at once. onPrepared hides them again on each new clip once didKick is
        // set.
        layL.setAlpha(0);
        layR.setAlpha(0);


        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The upload address is fetched and stored before the defend is sent, so the
                    // recording step can later read it from preferences.
                    String urlWeb = diData.serverGetSASForSoundClip();
                    diData.preferencesSetUrlForUpload(urlWeb);
                    // The full URL, including its query, is kept for the upload, while the server
                    // gets it with the query removed. For example, "a/b?x=1" is sent as "a/b". If
                    // there is no "?", substring throws, no defend is sent, and the catch below
                    // shows the error and closes the screen.
                    defendChallengeFinished = diData.serverDefend(challenge.getChallengeId(), urlWeb.substring(0, urlWeb.indexOf("?")), challenge.getDefendDirection());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //set progress till the energy sound clip downloads
                                if (challenge.getShootSoundClipUrl() != null && !challenge.getShootSoundClipUrl().equals("")) {
                                    layProgressBar.setVisibility(View.VISIBLE);
                                    //start an async task to load the clip
                                    DownloadFileTask d = new DownloadFileTask(handler, 1, getActivity()
                                            .getApplicationContext());
                                    d.execute(challenge.getShootSoundClipUrl());

                                } else {
                                    Message msg = new Message();
                                    msg.arg1 = 3;
                                    handler.sendMessage(msg);
                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_while_comunicating), Toast.LENGTH_SHORT).show();
                            getActivity().finish();
                        }
                    });
                }
            }
        };
        Thread thread = new Thread(runnable);

        thread.start();
    }

    /**
     * Sends a HEAD request and returns true only for a 200 response. Redirects are switched off
     * process-wide by the static setter, so a redirect counts as false. Any exception, including
     * the one Android throws for network use on the main thread, also returns false.
     */
    public static boolean UrlExists(String URLName) {
        boolean bReturnValue = false;
        try {
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con = (HttpURLConnection) new URL(URLName).openConnection();
            con.setRequestMethod("HEAD");
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
                bReturnValue = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bReturnValue;
    }

    /**
     * Restarts the current clip each time the screen comes back to the foreground. onCreateView
     * has already set videoView by then, and a failure is caught.
     */
    @Override
    public void onResume() {

        super.onResume();

        try {
            videoView.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The decibel timer is cancelled and the clip player released here. DefendActivity cancels the
     * single-shot recording and hide timers.
     */
    @Override
    public void onDestroy() {
        try {
            if (timerForDecibel != null) {
                timerForDecibel.cancel();
                timerForDecibel.purge();
                timerForDecibel = null;
            }
            // If the player was never created, this throws and is caught.
            movieMediaPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sits outside the try, so the base cleanup runs even when releasing the player fails.
        super.onDestroy();
    }
}
