/*
 * Shows the country list through the same row adapter the opponent picker uses and, on a tap,
 * saves the chosen country. onCreate wraps each CountryItem in a FriendItem, putting the country
 * code in the slot the adapter uses for a friend id and the flag resource id in the drawable slot.
 * The click handler strips the name prefix and hands the name and code to save. save updates the
 * server off the UI thread and closes the screen whether or not the update worked.
 */
package com.cybefen.hotkicksapp;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * My country: lists the countries as the opponent picker does; a pick becomes the player's
 * country on the server and in the preferences, then the screen closes.
 */
public class CountryActivity extends Activity
{
	private DataInterface diData;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_country);
		diData = new DataInterface(this);
		try
		{
			// Any failure in this block, such as a missing font asset, is only logged, and it
			// leaves the list without an adapter.
			Typeface tf = Typeface.createFromAsset(getAssets(), "Bariol_Regular.otf");
			// The "b" prefix is the one FriendsFragment gives countries; the adapter strips it.
			ArrayList<FriendItem> items = new ArrayList<FriendItem>();
			for (CountryItem country : diData.countryGetList())
				items.add(new FriendItem("b" + country.getName(), null, country.getCodeId(), 0, country.getDrawableUrl(), tf));
			ListView listCountries = (ListView) findViewById(R.id.listFriends);
			listCountries.setAdapter(new FriendItemAdapter(getApplicationContext(), items));
			listCountries.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
				{
					FriendItem item = (FriendItem) parent.getItemAtPosition(position);
					// substring(1) drops the one-character prefix added in the loop, so "bFrance"
					// becomes "France"; the country code travels in the facebookId slot.
					save(item.getName().substring(1), item.getFacebookId());
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// The server calls block, so they run on a worker thread; serverGetUser stores the new
	// country in the preferences before the screen closes.
	private void save(final String countryName, final String countryCode)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					String fbId = diData.preferencesGetFacebookId();
					// Single-player users send an empty avatar; otherwise the picture URL is
					// looked up from the stored id, which is another blocking request.
					String avatar = diData.preferencesGetIfSinglePlayer() ? "" : diData.facebookGetPictureFromId(fbId);
					diData.serverUpdateUser(fbId, diData.preferencesGetName(), countryName, countryCode, avatar, diData.preferencesGetTimezone());
					diData.serverGetUser();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// This runs after the try/catch, so a failed save still closes the screen; finish
				// is posted to the UI thread rather than called from the worker.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						finish();
					}
				});
			}
		}).start();
	}
}
