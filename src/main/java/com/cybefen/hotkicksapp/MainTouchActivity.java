/*
 * Reuses MainActivity's creation, routing and login, swapping in MainTouchFragment and adding the
 * Start button. The click handler casts the shared fragment field to MainTouchFragment before
 * using its round state.
 */
package com.cybefen.hotkicksapp;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * The touch game: MainActivity's screen (login, inbox, Kick, push) with MainTouchFragment.
 */
public class MainTouchActivity extends MainActivity
{
	@Override
	Fragment newFragment()
	{
		return new MainTouchFragment();
	}

	@Override
	public void onClickHandler(View view)
	{
		try
		{
			MainTouchFragment touchFragment = (MainTouchFragment) fragment;
			// Start hides itself and begins a round: the sequence from its first exercise, the
			// balls falling at level 0's pace.
			if (view.getId() == R.id.btnStart)
			{
				view.setVisibility(View.GONE);
				touchFragment.play = true;
				touchFragment.changeVideoParams();
				touchFragment.setTimerForBalls(1500);
				for (int i = 0; i < touchFragment.imgBalls.length; i++)
					touchFragment.prepareBallAndAnimation(i, 5000);
				touchFragment.changeVideo();
			}
			// Start also reaches this call, but open ignores every id except Kick and Inbox, so
			// only the round begins.
			open(view.getId(), touchFragment.hasChallenge, touchFragment.hasReplay);
			if (view.getId() == R.id.btnLater)
				touchFragment.loginIncognito(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
