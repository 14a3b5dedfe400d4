/*
 * The network read and the circle crop run in doInBackground; onPostExecute sets the result on the
 * UI thread.
 */
package com.cybefen.hotkicksapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.net.URL;

/**
 * Loads a picture from a URL into an avatar view, cut to a circle like the other avatars. On
 * failure the view keeps its image.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

	private ImageView view;
	private Context context;

	public DownloadImageTask(ImageView view, Context context) {
		this.view = view;
		this.context = context;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			// decodeStream returns null for data that is not an image, and the crop then throws;
			// the catch turns that into a null result, which onPostExecute ignores.
			return new DataInterface(context).bitmapGetRoundedShape(BitmapFactory.decodeStream(new URL(urls[0])
					.openStream()));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			view.setImageBitmap(result);
		}
	}
}
