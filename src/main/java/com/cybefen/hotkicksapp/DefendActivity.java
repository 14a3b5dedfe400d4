/*
 * Hosts DefendFragment and relays to it the layout's onClick calls, Back presses and teardown. The
 * activity reads and writes the fragment's bFinished flag and stops its three timers, so those
 * fields must stay reachable from this package. host returns the restored fragment after a
 * configuration change, which keeps defendFragment pointing at the live instance.
 */
package com.cybefen.hotkicksapp;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

/**
 * The defend screen: hosts DefendFragment.
 */
public class DefendActivity extends FragmentActivity
{
	private DefendFragment defendFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		defendFragment = (DefendFragment) MainActivity.host(this, savedInstanceState, new DefendFragment());
	}

	public void onClickHandler(View view)
	{
		defendFragment.onClickHandler(view);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The first Back only sets bFinished and asks to wait; a later one goes on as usual.
		if (keyCode != KeyEvent.KEYCODE_BACK || defendFragment.bFinished)
			return super.onKeyDown(keyCode, event);
		defendFragment.bFinished = true;
		Toast.makeText(getApplicationContext(), R.string.please_wait, Toast.LENGTH_SHORT).show();
		return true;
	}

	@Override
	public void onDestroy()
	{
		try
		{
			// Cancels the fragment's timers before super.onDestroy; null timers are skipped, and
			// any other failure is only logged so teardown still completes.
			MainActivity.cancel(defendFragment.timerForDecibel, defendFragment.timerAfterRecording,
					defendFragment.timerForRecording);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
