/*
 * An AsyncTask that downloads on a worker thread and reports on the UI thread. doInBackground
 * copies the first URL's stream into private storage and records the result in the preferences
 * before onPostExecute sends the message. The handler can therefore read the step's movie path as
 * soon as it hears that step.
 */
package com.cybefen.hotkicksapp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.net.URL;

/**
 * Downloads a clip to the private file movie<step>.3gp, stores that name as the movie path of the
 * step ("" when the download failed) and then sends arg1 = step to the handler.
 */
public class DownloadFileTask extends AsyncTask<String, Void, Void> {

	private Handler handler;
	private int step;
	private Context context;

	public DownloadFileTask(Handler handler, int step, Context context) {
		this.handler = handler;
		this.step = step;
		this.context = context;
	}

	@Override
	protected Void doInBackground(String... urls) {
		String name = "movie" + step + ".3gp";
		try {
			// Only urls[0] is used, and the fixed name means a new download for the same step
			// overwrites the earlier file.
			DataInterface.copy(new URL(urls[0]).openStream(), context.openFileOutput(name, Context.MODE_PRIVATE));
		} catch (Exception e) {
			e.printStackTrace();
			name = "";
		}
		new DataInterface(context).preferencesSetMoviePath(step, name);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		handler.obtainMessage(0, step, 0).sendToTarget();
	}
}
