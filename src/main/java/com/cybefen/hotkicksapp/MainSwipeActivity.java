/*
 * Only places MainSwipeFragment through MainActivity.host, which reuses the restored instance
 * after a configuration change; no clicks or keys are routed through this activity.
 */
package com.cybefen.hotkicksapp;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The swipe trainer: hosts MainSwipeFragment, which handles its own touches.
 */
public class MainSwipeActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MainActivity.host(this, savedInstanceState, new MainSwipeFragment());
	}
}
