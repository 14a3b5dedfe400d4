/*
 * Hosts FriendsFragment as the whole screen content and forwards view clicks to it. On Back it
 * resets the stored preferences to play style 0 with the fixed default opponent, then lets normal
 * key handling run.
 */
package com.cybefen.hotkicksapp;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;

public class FriendsActivity extends FragmentActivity {
	
	public static FriendsActivity instance = null;
	public FriendsFragment friendsFragment;
	private DataInterface diData;
	
    @Override	
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        FriendsActivity.instance = this;
        // On first creation the fragment is added; after recreation the fragment manager has
        // already restored it, so it is looked up instead of being added twice.
        if (savedInstanceState == null) {
        	friendsFragment = new FriendsFragment();

			getSupportFragmentManager().beginTransaction()
			.add(android.R.id.content, friendsFragment).commit();
		} else {
			friendsFragment = (FriendsFragment) getSupportFragmentManager()
					.findFragmentById(android.R.id.content);
		}
    }
    
    public void onClickHandler(View view) { 
    	
    	friendsFragment.onClickHandler(view);

    }
    
    @Override //Override the base class method
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Stores the same play style, opponent id and name as the fragment's default-opponent
			// button; a failure is printed and ignored so Back still proceeds.
			try {
			diData = new DataInterface(FriendsActivity.this);
			diData.preferencesSetPlayStyle(0);
			diData.preferencesSetOpponentId("5e918f74-0a6c-42f0-b514-51fe70f53003");
			diData.preferencesSetOpponentName("Vanessa");
			} catch (Exception e) {
					e.printStackTrace();
			}
		}

		return super.onKeyDown(keyCode, event);
	}
        

}
