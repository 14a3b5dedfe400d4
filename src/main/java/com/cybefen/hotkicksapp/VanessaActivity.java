/*
 * Runs the kick at Vanessa through the fragment that MainActivity.host attaches, and handles only
 * screen-level input here. Taps on the two avatars and on help are handled in this class, and
 * every other tap goes to the fragment. The friend picker's result is passed back to the fragment
 * by request code, and the fragment's timers are cancelled when the screen is destroyed.
 */
package com.cybefen.hotkicksapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

/**
 * The kick at Vanessa (play style 0): hosts VanessaFragment with KickActivity's avatar, help and
 * Back handling.
 */
public class VanessaActivity extends FragmentActivity
{
	/**
	 * The fragment that MainActivity.host returns. Every handler below reads or drives it, so it
	 * must be set in onCreate before any tap or key arrives.
	 */
	private VanessaFragment vanessaFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		vanessaFragment = (VanessaFragment) MainActivity.host(this, savedInstanceState, new VanessaFragment());
	}

	public void onClickHandler(View view)
	{
		// Any exception in a handler is printed and dropped, so a failing tap does not take the
		// screen down.
		try
		{
			switch (view.getId())
			{
				case R.id.shooterImage:
					startActivity(new Intent(this, CountryActivity.class));
					break;
				case R.id.defenderImage:
					// The picker is offered only before the kick; once didKick is set, the tap
					// does nothing.
					if (!vanessaFragment.didKick)
						startActivityForResult(new Intent(this, FriendsActivity.class), VanessaFragment.REQUEST_CODE);
					break;
				case R.id.btnHelp:
					if (!vanessaFragment.didKick)
						vanessaFragment.playHelp();
					break;
				default:
					// Any other tap hides the help button, as on the kick screen.
					vanessaFragment.onClickHandler(view);
					findViewById(R.id.btnHelp).setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The support library hands the fragment only the results of requests it started itself;
		// the picker's request was started here.
		if (requestCode == VanessaFragment.REQUEST_CODE)
			vanessaFragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The first Back only sets bFinished and asks to wait; a later one goes on as usual.
		if (keyCode != KeyEvent.KEYCODE_BACK || vanessaFragment.bFinished)
			return super.onKeyDown(keyCode, event);
		vanessaFragment.bFinished = true;
		Toast.makeText(getApplicationContext(), R.string.please_wait, Toast.LENGTH_SHORT).show();
		return true;
	}

	@Override
	public void onDestroy()
	{
		try
		{
			// All five fragment timers are cancelled before the activity goes. The catch lets
			// super.onDestroy still run if the fragment or a timer is missing.
			MainActivity.cancel(vanessaFragment.timerForPlaying, vanessaFragment.timerForRecording,
					vanessaFragment.timerAfterRecording, vanessaFragment.timerForVideo, vanessaFragment.timerForDecibel);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
