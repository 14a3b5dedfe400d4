/*
 * Binds a list of FriendItem entries to ListView rows; FriendsFragment uses it for both its
 * friends list and its country list. getView inflates a new row on every call and fills the
 * avatar, status, display name and Facebook id views from the entry at that position. The
 * fragment's item click later reads the id and name back out of these views. An avatar comes from
 * a drawable resource when the entry has one, otherwise from its URL through a background download
 * that sets the image once it finishes.
 */
package com.cybefen.hotkicksapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class FriendItemAdapter extends BaseAdapter {

private Context context;
private List<FriendItem> mList;
private FriendItem entry;
private DataInterface diData;
private FriendItem thisEntry;

public FriendItemAdapter(Context c, List<FriendItem> list) {
context = c;
mList = list;
}

@Override
public int getCount() {
// total number of elements in the list
return mList.size();
}

@Override
public Object getItem(int pos) {
return mList.get(pos);
}

@Override
public long getItemId(int pos) {
return pos;
}

@Override
public View getView(final int pos, View convertView, ViewGroup parent) { 
	
	diData = new DataInterface(this.context); 

	entry = mList.get(pos); 

	View view = LayoutInflater.from(this.context).inflate(R.layout.item_list_friend, null);
	
    // take the image view
    ImageView Profile = (ImageView) view.findViewById(R.id.img_profile);  
	
	// The block runs when there is a non-empty URL or a drawable, so an entry with a drawable id
	// but a null URL still gets its image; an entry with neither keeps the layout's default image.
	if((entry.getAvatarUrl()!=null && !entry.getAvatarUrl().equals(""))||entry.getDrawable()!=null) {
		
		TextView AvatarUrl = (TextView) view.findViewById(R.id.txt_friend_avatar);	         		
		AvatarUrl.setText(entry.getAvatarUrl());
   	    
		if(entry.getDrawable()!=null) {
	      Resources res = context.getResources();
		  Drawable drawable = res.getDrawable(entry.getDrawable());
		  Profile.setImageDrawable(drawable);
		} else {
      	
          // download image from the url
          DownloadImageTask d = new DownloadImageTask(Profile);
          d.execute(entry.getAvatarUrl());
		}           
  	    
    }
   
    
    
// UI find the item status
    TextView tvStatus = (TextView) view.findViewById(R.id.txt_friend_status_item);
    tvStatus.setTypeface(entry.getFont());
    tvStatus.setText(entry.getStatus()+"");	
    
    TextView tvNickname = (TextView) view.findViewById(R.id.txt_friend_nickname_item);
    tvNickname.setTypeface(entry.getFont());
    // Drops the first character, which is the one-letter sort prefix ("a" or "b") that
    // FriendsFragment adds to every name, so only the real name is shown and later stored as the
    // opponent name.
    tvNickname.setText(entry.getName().substring(1, entry.getName().length()));
    
    TextView tvFbId = (TextView) view.findViewById(R.id.txt_friend_fb_id_item);
    tvFbId.setTypeface(entry.getFont());
    // A null id is shown as empty text, so clicking such a row stores an empty opponent id.
    if (entry.getFacebookId() != null)
        tvFbId.setText(entry.getFacebookId()+"");
    else
    	tvFbId.setText("");
	
    return view;  
	}
	
   private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
       ImageView bmImage;

       public DownloadImageTask(ImageView bmImage) {
           this.bmImage = bmImage;
       }

       protected Bitmap doInBackground(String... urls) {
           String urldisplay = urls[0];
           Bitmap mIcon11 = null;
           try {
        	 
           	InputStream in = new URL(urldisplay).openStream();
               mIcon11 = BitmapFactory.decodeStream(in);
               in.close();
           } catch (Exception e) {
               Log.e("Error", String.valueOf(e.getMessage()));
               e.printStackTrace();
           }
           return mIcon11;
       }

       protected void onPostExecute(Bitmap result) {
			 bmImage.setImageBitmap(result);
       }
   } // end of class DownloadImageTask
   
}
