/*
 * Hosts ReplayFragment: it forwards layout clicks to it, guards Back with the fragment's bFinished
 * flag and cancels its playback timer on destroy. replayFragment comes from MainActivity.host, so
 * after a configuration change it is the instance the fragment manager restored.
 */
package com.cybefen.hotkicksapp;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

/**
 * The replay screen: hosts ReplayFragment.
 */
public class ReplayActivity extends FragmentActivity
{
	private ReplayFragment replayFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		replayFragment = (ReplayFragment) MainActivity.host(this, savedInstanceState, new ReplayFragment());
	}

	public void onClickHandler(View view)
	{
		replayFragment.onClickHandler(view);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The first Back only sets bFinished and asks to wait; a later one goes on as usual.
		if (keyCode != KeyEvent.KEYCODE_BACK || replayFragment.bFinished)
			return super.onKeyDown(keyCode, event);
		replayFragment.bFinished = true;
		Toast.makeText(getApplicationContext(), R.string.please_wait, Toast.LENGTH_SHORT).show();
		return true;
	}

	@Override
	public void onDestroy()
	{
		try
		{
			// Runs before super.onDestroy; a null timer is skipped, and any other failure is only
			// logged so teardown still completes.
			MainActivity.cancel(replayFragment.timerForPlaying);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
