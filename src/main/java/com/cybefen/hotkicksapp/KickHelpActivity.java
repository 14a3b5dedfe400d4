/*
 * Sets the layout, points its VideoView at the raw help clip through an android.resource URI built
 * from the package name and resource id, and starts playback. The completion listener and the
 * layout's click handler both call finish.
 */
package com.cybefen.hotkicksapp;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

/**
 * Plays the kick help clip once; it closes when the clip ends or on a tap.
 */
public class KickHelpActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kick_help);
		// A missing view or clip goes only to the log, and the screen stays open until it is
		// tapped.
		try
		{
			VideoView videoView = (VideoView) findViewById(R.id.videoView);
			videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.help_kick));
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				public void onCompletion(MediaPlayer mp)
				{
					finish();
				}
			});
			videoView.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void onClickHandler(View view)
	{
		finish();
	}
}
