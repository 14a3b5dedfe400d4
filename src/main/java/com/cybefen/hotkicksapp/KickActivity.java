/*
 * Hosts a KickFragment in the activity's content area and routes taps, activity results and Back
 * presses to it. onClickHandler checks the stored opponent id: with none it opens FriendsActivity
 * for a result, otherwise it dispatches by view id to the country screen, the picker, help or the
 * fragment. onActivityResult then passes reauthorisation results to the fragment's uiHelper,
 * switches to VanessaActivity, or starts the fragment's defender runnable. The activity reads and
 * writes the fragment's fields directly (diData, didKick, bFinished, timers), so kickFragment must
 * be set in onCreate before any other callback.
 */
package com.cybefen.hotkicksapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

public class KickActivity extends FragmentActivity
{
	/**
	 * Assigned once in onCreate, either newly created or looked up after restore; later handlers
	 * use it without a null check, and only onClickHandler and onDestroy catch the resulting
	 * exception.
	 */
	private KickFragment kickFragment;
	ImageView btnHelp;
	MixpanelAPI mMixpanel;

	/**
	 * Forwards Facebook session status changes to onSessionStateChange, which only logs them.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback()
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			onSessionStateChange(session, state, exception);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null)
		{
			// Add the fragment on initial activity setup
			kickFragment = new KickFragment();
			getSupportFragmentManager()
			.beginTransaction()
			.add(android.R.id.content, kickFragment)
			.commit();
		}
		else
		{
			// Or set the fragment from restored state info
			kickFragment = (KickFragment) getSupportFragmentManager()
			.findFragmentById(android.R.id.content);
		}
		
		// A failure here is printed and swallowed, leaving mMixpanel null; a later defender tap
		// then throws inside its own try, and the picker still opens.
		try
		{
			mMixpanel = MixpanelAPI.getInstance(this.getApplicationContext(), 
					"YOUR_MIXPANEL_TOKEN");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		btnHelp = (ImageView) findViewById(R.id.btnHelp);
	}
	
	public void onClickHandler(View view)
	{
		try
		{
			// An empty opponent id means no opponent is chosen yet, so a tap on any view opens the
			// friend picker instead of its own action.
			if (kickFragment.diData.preferencesGetOpponentId().equals(""))
			{
				startPickerActivity(PickerActivity.FRIEND_PICKER, KickFragment.REQUEST_CODE);
			}
			else
			{
				switch(view.getId()) 
				{
					case R.id.shooterImage:
					{
						Intent playerIntent = new Intent(this, CountryActivity.class);
						startActivity(playerIntent);
						break;
					}
					case R.id.defenderImage:
					{
						// Once the fragment records a kick, taps on the defender are ignored, so
						// the opponent cannot change mid-kick.
						if (!kickFragment.didKick)
						{
							try
							{
								JSONObject props = new JSONObject();
								props.put("type", "selected new opponent");
								
								mMixpanel.track("selected_new_opponent", props);
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
							
							startPickerActivity(PickerActivity.FRIEND_PICKER, KickFragment.REQUEST_CODE);
						}
						
						break;
					}
					case R.id.btnHelp:
					{
						if (!kickFragment.didKick)
							kickFragment.playHelp();
						
						break;
					}
					// Any other view counts as a play tap: the help button is hidden and stays
					// gone, and the view is handed to the fragment's own handler.
					default:
					{
						ImageView btnHelp = (ImageView) this.findViewById(R.id.btnHelp);
						btnHelp.setVisibility(View.GONE);
						
						kickFragment.onClickHandler(view);
						break;
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
        
	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		try
		{
			// Each timer is checked for null because any of them may not have started yet;
			// cancelling stops pending callbacks before the activity goes away.
			if (kickFragment.timerForRecording != null)
				kickFragment.timerForRecording.cancel();
			
			if (kickFragment.timerAfterRecording != null)
				kickFragment.timerAfterRecording.cancel();
			
			if (kickFragment.timerForVideo != null)
				kickFragment.timerForVideo.cancel();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Opens FriendsActivity for a result under requestCode; the answer comes back through
	 * onActivityResult.
	 */
	private void startPickerActivity(Uri data, int requestCode)
	{
		Intent intent = new Intent();
		intent.setClass(this, FriendsActivity.class);
		startActivityForResult(intent, requestCode);
	}
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception)
	{
		if (state.isOpened())
			Log.i("FB", "Logged in...");
		else if (state.isClosed())
			Log.i("FB", "Logged out...");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The play style is read from preferences on every result, so a change made elsewhere
		// takes effect on the next return.
		DataInterface diData = new DataInterface(this);
			
		super.onActivityResult(requestCode, resultCode, data);
		
		// Reauthorisation results belong to the fragment's uiHelper. Any other result, such as the
		// friend picker's, leaves for VanessaActivity when play style is 0. Otherwise, on
		// RESULT_OK, it runs the defender runnable on a new thread.
		if (requestCode == KickFragment.REAUTH_ACTIVITY_CODE)
			kickFragment.uiHelper.onActivityResult(requestCode, resultCode, data);
		else if (diData.preferencesGetPlayStyle() == 0)
		{
			finish();
			Intent vanessaIntent = new Intent(this, VanessaActivity.class);
			startActivity(vanessaIntent);
		}
		else if (resultCode == RESULT_OK)
		{
			// The defender runnable runs on a new background thread, not on the UI thread.
			Thread t = new Thread(kickFragment.runnableDefender);
			t.start();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Stays true when the wait toast is shown, which tells Android the Back key was consumed.
		boolean flag = true;

		// While the fragment is not finished, the first Back only sets bFinished and shows a wait
		// toast. A later press then goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(kickFragment.bFinished)
				flag = super.onKeyDown(keyCode, event);
			else
			{
				kickFragment.bFinished = true;
				Toast toast = Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.please_wait),
                            Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		else
			flag = super.onKeyDown(keyCode, event);
        
		return flag;
	}
}
