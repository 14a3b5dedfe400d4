/*
 * Creates the hosted fragment through newFragment, which MainTouchActivity overrides. It sends the
 * layout's clicks to open along with the challenge and replay counts the fragment keeps. The
 * static host and cancel helpers are shared by the other activities for fragment placement and
 * timer teardown. registerInBackground stores its registration result in regid.
 */
package com.cybefen.hotkicksapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Timer;

/**
 * Launcher. Hosts MainFragment, opens the kick and inbox screens and registers for push.
 * MainTouchActivity is the same screen with its own fragment (newFragment).
 */
public class MainActivity extends FragmentActivity
{
	Fragment fragment;
	GoogleCloudMessaging gcm;
	String regid;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		fragment = host(this, savedInstanceState, newFragment());
	}

	Fragment newFragment()
	{
		return new MainFragment();
	}

	public void onClickHandler(View view)
	{
		try
		{
			// The cast expects a MainFragment; MainTouchActivity overrides this handler for its
			// own fragment type.
			MainFragment mainFragment = (MainFragment) fragment;
			open(view.getId(), mainFragment.hasChallenge, mainFragment.hasReplay);
			// Later opens no screen in open, then starts the incognito login.
			if (view.getId() == R.id.btnLater)
				mainFragment.loginIncognito(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Kick opens the kick screen; Inbox opens the defend screen when a challenge waits, else the
	// replay screen when a replay waits (the counts are the fragment's last fetch).
	void open(int id, int hasChallenge, int hasReplay)
	{
		// Example: Inbox with counts 0 and 3 opens ReplayActivity; with both counts at 0, no
		// screen opens.
		Class<?> screen = null;
		if (id == R.id.btnKick)
			screen = KickActivity.class;
		else if (id == R.id.btnInbox && hasChallenge > 0)
			screen = DefendActivity.class;
		else if (id == R.id.btnInbox && hasReplay > 0)
			screen = ReplayActivity.class;
		if (screen != null)
			startActivity(new Intent(this, screen));
	}

	boolean checkPlayServices()
	{
		// True only when Play services report SUCCESS.
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}

	// The fragments call this from their worker threads, so the blocking register runs there.
	void registerInBackground()
	{
		try
		{
			regid = gcm.register(getString(R.string.push_sender_id));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Puts the fragment in android.R.id.content. On restore the fragment manager has already
	 * re-added it, so that one is returned instead (adding again would stack a second copy).
	 */
	static Fragment host(FragmentActivity activity, Bundle savedInstanceState, Fragment fragment)
	{
		if (savedInstanceState != null)
			return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		activity.getSupportFragmentManager()
		.beginTransaction()
		.add(android.R.id.content, fragment)
		.commit();
		return fragment;
	}

	// Stops a fragment's timers so they don't fire after teardown.
	static void cancel(Timer... timers)
	{
		for (Timer timer : timers)
			if (timer != null)
				timer.cancel();
	}
}
