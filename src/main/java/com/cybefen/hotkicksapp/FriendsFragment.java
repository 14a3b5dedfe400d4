package com.cybefen.hotkicksapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opponent picker. Play style 0 is the fixed default opponent, 1 is Facebook friends and 2 is
 * countries. The choice is handed back through DataInterface preferences.
 */
public class FriendsFragment extends Fragment {
    Activity friendsActivity;
    private ViewSwitcher vfHeader;
    private LinearLayout layVersus;
    private Button btnSearch;
    private EditText textSearch;
    private Typeface tf;   
    private DataInterface diData;
    private ListView lvFriends;
    private ArrayList<FriendItem> lFriends = new ArrayList<FriendItem>();
    MixpanelAPI mMixpanel;
    
    private boolean newFacebookToken = false;
    private String fbName = "";
    private String fbAvatar = "";
    private String fbCountryName = "";
    private String fbCountryCode = "";
    private int fbTimezone = 0;
    private View view;
    
	/*
	 * Facebook Login
	 */
	private UiLifecycleHelper uiHelper;
	private Session.StatusCallback callback = new Session.StatusCallback() {
	@Override
		public void call(Session session, SessionState state,Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	public LoginButton authButton;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.activity_friends, container, false);

		// Any failure while wiring views is printed and skipped, so Mixpanel and the login button
		// are still set up below.
		try {
		// take references from views
		btnSearch = (Button) view.findViewById(R.id.btnSearch);
		textSearch = (EditText) view.findViewById(R.id.textSearch);
		
		// Only a real Enter key event starts a search. IME actions arrive with a null event and
		// are not consumed.
		textSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        public boolean onEditorAction(TextView v, int actionId, 
	                KeyEvent event) {

	            // only a key event with Enter is consumed
	            boolean ret = false;

	            // If event is KeyEvent
	            if(event != null) {

	                // If Enter is pressed
	                if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

	                    // Perform action on key press
	                	getList(v.getText().toString());
	                	closeKeyboard();
	                    ret = true;
	                }
	            }
	            return ret;
	        }
	    });		
		
		diData = new DataInterface(getActivity().getApplicationContext());
	   	lvFriends = (ListView) view.findViewById(R.id.listFriends);
	   									
		// The stored opponent comes from the row's text views, so it is the displayed id and the
		// nickname without its sort prefix.
		lvFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// Layout Views
				TextView tFbId = (TextView) itemView.findViewById(R.id.txt_friend_fb_id_item);
			    TextView tNickname = (TextView) itemView.findViewById(R.id.txt_friend_nickname_item);
				
				diData.preferencesSetOpponentId(tFbId.getText().toString()); 
				diData.preferencesSetOpponentName(tNickname.getText().toString()); 
				FriendsFragment.this.finishActivity();
			}
		});	
		// set the typeface
		tf = Typeface.createFromAsset(getResources().getAssets(),"Bariol_Regular.otf");
		// The typeface loaded above must exist before getList below builds items, because each
		// FriendItem takes tf as its font.
		TextView myCountry = (TextView) view.findViewById(R.id.txtCountry);
		myCountry.setTypeface(tf);
		TextView myVanessa = (TextView) view.findViewById(R.id.txtVanessa);
		myVanessa.setTypeface(tf);		
		TextView myFriends = (TextView) view.findViewById(R.id.txtFriends);
		myFriends.setTypeface(tf);		
		TextView mySelectOpponent = (TextView) view.findViewById(R.id.txtSelectOpponent);
		mySelectOpponent.setTypeface(tf);
		
		// Select the Single/Multiplayer header
		vfHeader = (ViewSwitcher) view.findViewById(R.id.vfHeader);	    		
		layVersus = (LinearLayout)  view.findViewById(R.id.layChooseVersus);

		// Loads the list of players based on the view
		getList("");
		
		// set the Current tab display being single or multiplayer
		setHeaderBar();
		
		closeKeyboard();
		} catch (Exception e) {
			e.printStackTrace();
		}	

        /*
         * Init Mixpanel    
         */
        try {
    		mMixpanel = MixpanelAPI.getInstance(getActivity().getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
        } catch (Exception e) {
			e.printStackTrace();
		}

		/*
		 * Facebook initialize
		 */
		authButton = (LoginButton) view.findViewById(R.id.authButton);
		// when clicking on the Facebook button, contact the current fragment
		// rather than the activity
		authButton.setFragment(this);
		// add the permissions we require: "email" (and the basics)
		authButton.setReadPermissions(Arrays.asList("email"));

		return view; 
	}


    /*
     * Utility Functions
     */
    // displays the single player/multiplayer header bar
	private void setHeaderBar() {

	    // Child 1 is shown for country mode and for multiplayer friends mode. Child 0 is shown for
	    // single-player friends mode and for every other play style. The child is switched only
	    // when it differs.
	    btnSearch.requestFocus();	
	    
		if (diData.preferencesGetPlayStyle() == 2) {
			if (vfHeader.getDisplayedChild()!=1)
			     vfHeader.setDisplayedChild(1);
			
		} else if (diData.preferencesGetPlayStyle()==1) {
			
			if(diData.preferencesGetIfSinglePlayer()) {
				if (vfHeader.getDisplayedChild()!=0) 
                vfHeader.setDisplayedChild(0);
				
			} else {
				if(vfHeader.getDisplayedChild()!=1)
				vfHeader.setDisplayedChild(1);				
			}
				
			
		} else {
			
			if(vfHeader.getDisplayedChild()!=0)
			vfHeader.setDisplayedChild(0);
			
		}
		
		closeKeyboard();	    
				
	}	// end of function setHeaderBar
	
	
	/**
	 * Each button writes the play style before setHeaderBar and getList, because both read it back
	 * from preferences.
	 */
	public void onClickHandler(View view) { 
		
	    try {
	
	    	switch (view.getId()) {
	    	case R.id.btnSearch:
	    		// Search Bar
	    		getList(textSearch.getText().toString());
	    		closeKeyboard();
	    		break;
	    	case R.id.btnVanessa:
	    		// Play against Vanessa button
				diData.preferencesSetPlayStyle(0);
				diData.preferencesSetOpponentId("5e918f74-0a6c-42f0-b514-51fe70f53003");
				diData.preferencesSetOpponentName("Vanessa");
				
				finishActivity();
				break;
				
	    	case R.id.btnFriends:
	    		// For Friends
				// deactivate the choose opponent display version
	    		diData.preferencesSetPlayStyle(1);
	    		layVersus.setVisibility(View.GONE);
	    		// change the header
				setHeaderBar();
				// show the friends list
		    	getList(""); 
		    	closeKeyboard();
				break;
	    		
	    	case R.id.btnCountry:
	    		// For Country
				diData.preferencesSetPlayStyle(2);
	    		layVersus.setVisibility(View.GONE);		   
				setHeaderBar();
				// show the country list
		    	getList(""); 
		    	closeKeyboard();
				break;
	    	}
		} catch (Exception e) {
			e.printStackTrace();
	    }

	} 

    // This closes the keyboard if it shouldn't be popped up	
	public void closeKeyboard() {
		// Move the cursor from the search box to the Search button
		// so that the keyboard doesn't show up
		
	    btnSearch.requestFocus();
	    
		// The keyboard is hidden with the search box's window token, and the soft input mode keeps
		// it hidden when the window regains focus. This needs an attached activity.
		InputMethodManager inputMethodManager = (InputMethodManager)  getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(textSearch.getWindowToken(), 0);
		btnSearch.requestFocus();
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
	} // end of closeKeyboard
	

	/**
	 * No data intent is returned; the caller reads the chosen opponent from preferences.
	 */
	private void finishActivity() {
		// report success to the calling activity and close
		getActivity().setResult(Activity.RESULT_OK,null);
		getActivity().finish();
		
	} // end of finish activity

	
	
	
	
	// create the list based on the currently selected mode
	private void getList(final String searchName) {
		
		// Filters with a case-insensitive substring match, so an empty search shows everything.
		// Friends mode does nothing unless the cached Facebook session is open. Other play styles
		// leave the list unchanged.
		if (diData.preferencesGetPlayStyle() == 2) {
			
			// Get and display the current country list
			
			lFriends = new ArrayList<FriendItem>();
			// Get the cybefen countries
			ArrayList<CountryItem> countries = diData.countryGetList();
		
			for (int i=0; i < countries.size(); i++) {
				
				if (countries.get(i).getName().toUpperCase().contains(searchName.toUpperCase())) {
				
					// Every country gets the same "b" prefix, so sorting is by name alone and the
					// adapter's substring(1) strips it.
					FriendItem fiFriend = new FriendItem("b"+countries.get(i).getName(), null, countries.get(i).getCodeId(), 0, countries.get(i).getDrawableUrl(), tf);
				
					// add the item to the list
					lFriends.add(fiFriend);
				}
			}	// end of for	    	      	
			
			Collections.sort(lFriends, new Comparator<FriendItem>(){
				   public int compare(FriendItem u1, FriendItem u2) {
					   return u1.getName().compareToIgnoreCase(u2.getName());
				   }
				});
			
			// load the countries to the adapter
			FriendItemAdapter adapter = new FriendItemAdapter(getActivity().getApplicationContext(), lFriends);
		   	lvFriends.setAdapter(adapter);		    				
		   								    						
		} else if (diData.preferencesGetPlayStyle() == 1) {
		    Session.openActiveSessionFromCache(getActivity());
			Session session = Session.getActiveSession();
			
			if (session.getState().isOpened()) {
				
				Request friendRequest = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
					@Override
					public void onCompleted(
							List<GraphUser> users,
							Response response){
						
						GraphObject graphObject = response.getGraphObject();
			   	        
				   	    if (graphObject != null) {
				   	        JSONObject jsonObject = graphObject.getInnerJSONObject();
				            try {
							// first create the empty adapter list
				   	        lFriends = new ArrayList<FriendItem>();

							JSONArray array = jsonObject.getJSONArray("data");
				            for (int i = 0; i < array.length(); i++) {
				                JSONObject object = (JSONObject) array.get(i);
				                
				                if (object.getString("name").toUpperCase().contains(searchName.toUpperCase())) {

				                	// The wildcard preference is searched for the id in double
				                	// quotes, so id 12 does not match inside "123".
				                	String sName = object.getString("name");
				                
				                	// the prefix sorts wildcard opponents first
				                	if (diData.preferencesGetOpponentWildCard().contains("\""+object.getString("id")+"\""))
				                		sName = "a"+sName;
				                	else
				                		sName = "b"+sName;
				                	
				                // The avatar URL is set only when picture.data.url exists and is
				                // not JSON null.
				                FriendItem fiFriend = new FriendItem(sName, null, object.getString("id"), 0, null, tf);
				                if(object.has("picture")) {
				                JSONObject jPic = object.getJSONObject("picture");
				                if(jPic.has("data")) {
				                	JSONObject jPicUrl = jPic.getJSONObject("data");
				                	if(jPicUrl.has("url") && !jPicUrl.isNull("url")) {
				                		fiFriend.setAvatarUrl(jPicUrl.getString("url"));
						                              	
				                	}			                				                	
				                }
				                }
				        			                   
								// add the item to the list
								lFriends.add(fiFriend);
								
								// The "a" prefix makes wildcard friends sort before the "b" ones,
								// for example "aZoe" before "bAnna".
								Collections.sort(lFriends, new Comparator<FriendItem>(){
									   public int compare(FriendItem u1, FriendItem u2) {
										   return u1.getName().compareToIgnoreCase(u2.getName());
									   }
									});
				                }
				            } 
				      	    // load the friends to the adapter
							FriendItemAdapter adapter = new FriendItemAdapter(getActivity().getApplicationContext(), lFriends);
						   	lvFriends.setAdapter(adapter);
						   							   							   
				   	    } catch (JSONException e) {
				    	    // On a JSON error the previous adapter stays on screen.
				   	    	Log.e("TAG-fb", "friends_error");
							e.printStackTrace();
						}				   	        					
				   	      } // graph object != null
					} // end of onCompleted
				});
				Bundle params = new Bundle();
				// Only the fields read in the callback above are requested.
				params.putString("fields", "id, name, picture");
				friendRequest.setParameters(params);
				friendRequest.executeAsync(); 
			} // end of if session open
		} // end of else "friends play style"
			// else do nothing	    
		
	}	// end of getList

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper is created here and must get every lifecycle call that is forwarded below,
		// including onActivityResult.
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
		uiHelper.onCreate(savedInstanceState);
	}

	/**
	 * The login button follows the session: hidden when open, shown when closed, and left alone in
	 * other states.
	 */
	private void onSessionStateChange(Session session, SessionState state,	Exception exception) {
		
		// when we are logged in, hide the login button
		if (state.isOpened()) {
			authButton.setVisibility(View.GONE);
		// otherwise, show it
		} else if (state.isClosed()) {
			authButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
 
		// change the header
		setHeaderBar();
				
		Session session = Session.getActiveSession();
		// On resume only settled sessions, open or closed, are replayed to update the button.
		if (session != null && (session.isOpened() || session.isClosed()) ) {
				onSessionStateChange(session, session.getState(), null);
		}
		
		friendsActivity  = getActivity();
		
		uiHelper.onResume();
		
		btnSearch.requestFocus();		
		closeKeyboard();
		
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	// after the dialog closes, we trigger this
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		uiHelper.onActivityResult(requestCode, resultCode, data);
		
		// The session must see the result before isOpened is checked below, or a login that just
		// finished would not count yet.
		Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
	
	// on returning from the logging in process, let's connect
	// the game to the user by detecting and sending their
	// information to the server
	if (Session.getActiveSession().isOpened()) {
		Request me = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				try {
						if (user != null) {
							
							// The country comes from the device locale, not from Facebook. Its
							// name is shown in the default locale.
							String countryCode = getActivity().getApplicationContext().getResources().getConfiguration().locale.getCountry();
							Locale l = new Locale("", countryCode);
				            String countryName = l.getDisplayCountry();
														
							// store the user values
							diData.preferencesSetFacebookId(user.getId());
							fbName = user.getName();						
							fbAvatar = diData.facebookGetPictureFromId(user.getId());
							fbCountryName = countryName;
							fbCountryCode = countryCode;
					        // A fractional offset such as 5.5 keeps its whole hours; a missing one is 0.
					        fbTimezone = (int) user.getInnerJSONObject().optDouble("timezone", 0);
					        						
							Session session = Session.getActiveSession();

							// set to true if the token has changed
							newFacebookToken = !Session.getActiveSession().getAccessToken()
									.equals(diData.preferencesGetFacebookToken());
						
							// The new token is stored before the worker thread starts, because the
							// thread reads it back from preferences and not from the session.
							if (newFacebookToken == true) {	
								// Shown only here: the end of the new-token flow hides it again.
								view.findViewById(R.id.layProgressBar).setVisibility(View.VISIBLE);	
								try {							
									JSONObject props = new JSONObject();
									props.put("type", "started FB connect");
									mMixpanel.track("started_FB_connect", props);
								} catch (Exception e) {
									e.printStackTrace();
								}

								// store the new token
								diData.preferencesSetFbToken(Session.getActiveSession().getAccessToken(), session.getExpirationDate().getTime());
							}
																								      
					        // start a new thread for the server calls
					        Runnable runnable = new Runnable() {
					   		// Runs off the main thread in a fixed order: token login, fetch user,
					   		// update profile, import friends, fetch user again. A failure skips
					   		// the remaining calls and the UI refresh.
					   		public void run() {
					   			try {
					   			// if there was a new facebook token
					   			if (newFacebookToken == true){
					   				
					   				try {
												
					   					
					   					// Send Token to Cybefen Server to Login via Facebook
					   					diData.serverGetTokenFacebook(diData.preferencesGetFacebookToken(),
					   							diData.preferencesGetTokenFacebookExpireDate());
					   					// Then get the user information
					   					diData.serverGetUser();
					   					// update the user profile on the server
					   					diData.serverUpdateUser(diData.preferencesGetFacebookId(), fbName, fbCountryName, fbCountryCode, fbAvatar, fbTimezone);
					   									                                
					   					// import friends from Facebook					
					   					diData.serverImportFriends();
					   									                                
					   					// Finally, reload the user information
					   					diData.serverGetUser();
					   				
					   					try {
											
											JSONObject props = new JSONObject();
											props.put("type", "finished FB connect");
											mMixpanel.track("finished_FB_connect", props);
										} catch (Exception e) {
											e.printStackTrace();
										}
					   									                               
					   					// the view updates have to run on the UI thread
					                    
					   					getActivity().runOnUiThread(new Runnable() {
					   						public void run() {										    													
					   							try {												    			
					   							  
					   							// setup the page
					   							setHeaderBar();
					   							// show the friends list
					   							getList(""); 
					   							view.findViewById(R.id.layProgressBar).setVisibility(View.GONE);	
					   								
					   							} catch (Exception e) {
					   								e.printStackTrace();
					   							}									     	
					   						 } // end of run
					   			        }); // end of run on UI Thread				   				
					   				} catch (Exception e) {
					                  e.printStackTrace();
					                }
					   			}	// if new facebook token
					   			else {
					   				// if no new facebook token, only update the user profile
					   				try {
					   					diData.serverUpdateUser(diData.preferencesGetFacebookId(), fbName, fbCountryName, fbCountryCode, fbAvatar, fbTimezone);
					   
					   						
					   				} catch (Exception e) {
					   					e.printStackTrace();
					   				}
					   				
					   				
					   			}
					   									          	    		   
					    	    } catch (Exception e) {
					    			e.printStackTrace();
					    		}
						        	
						    } // end of run
					    	
					    		
					  }; // end of runnable			        					
	        
					  // create the thread and run
					  Thread thread = new Thread(runnable);
					  thread.start();
							
						}	// end of if user not null
						
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
				
		});
		
		// run the request
		me.executeAsync();
	} // end of if session opened
	

} // end of on activity result	


	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	} // end onPause

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	} // end onDestroy

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}


}
