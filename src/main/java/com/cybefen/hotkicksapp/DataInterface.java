/*
 * Central store and network layer. It provides getters and setters over one private
 * SharedPreferences file, blocking JSON calls through request(), and the microphone recording that
 * shots and defends upload. Server answers reach the preferences through storeToken and storeUser,
 * so activities read back the token, user id, name, country and points rather than the raw
 * responses. The recorder field is shared between the recording thread and audioGetAmplitude,
 * which polls it from another thread. Worker-thread methods report back through a Handler's arg1
 * or post to the main looper.
 */
package com.cybefen.hotkicksapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The app's state in SharedPreferences and its calls to the game server, the Graph look-ups and
 * the microphone. Server calls block, so callers make them off the UI thread; they return null,
 * "" or 0 when the server cannot be reached.
 */
public class DataInterface {

	private Context context;
	private SharedPreferences prefs;
	private String server;
	private String graph;
	/**
	 * Set only between start and stop in recordAndUpload and null otherwise, which makes
	 * audioGetAmplitude return 0.
	 */
	private MediaRecorder recorder;

	public DataInterface(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("hotkicks", Context.MODE_PRIVATE);
		server = context.getString(R.string.server_url);
		graph = context.getString(R.string.graph_url);
	}

	/**
	 * Every string key falls back to "", so callers test for "" rather than null.
	 */
	private String get(String key) {
		return prefs.getString(key, "");
	}

	private void put(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public String preferencesGetToken() {
		return get("token");
	}

	public long preferencesGetTokenExpireDate() {
		return prefs.getLong("tokenExpires", 0);
	}

	public void preferencesEraseToken() {
		prefs.edit().remove("token").remove("tokenExpires").apply();
	}

	public String preferencesGetUserId() {
		return get("userId");
	}

	public String preferencesGetName() {
		return get("name");
	}

	public String preferencesGetCountryCode() {
		return get("countryCode");
	}

	public int preferencesGetTimezone() {
		return prefs.getInt("timezone", 0);
	}

	public long preferencesGetTrainingPoints() {
		return prefs.getLong("points", 0);
	}

	/**
	 * The int is stored as a long to match getLong in the getter; putInt here would make that
	 * getLong throw ClassCastException.
	 */
	public void preferencesSetTrainingPoints(int points) {
		prefs.edit().putLong("points", points).apply();
	}

	public void preferencesSetPointToPostToServer(int points) {
		prefs.edit().putInt("pointsToPost", points).apply();
	}

	/**
	 * Clears the profile and point keys but keeps both tokens, the play style, the opponent data,
	 * the inbox pointers and the movie paths.
	 */
	public void preferencesEraseUser() {
		prefs.edit().remove("userId").remove("name").remove("countryCode").remove("fbId").remove("timezone")
				.remove("points").remove("pointsToPost").apply();
	}

	public String preferencesGetFacebookId() {
		return get("fbId");
	}

	public void preferencesSetFacebookId(String id) {
		put("fbId", id);
	}

	public String preferencesGetFacebookToken() {
		return get("fbToken");
	}

	public long preferencesGetTokenFacebookExpireDate() {
		return prefs.getLong("fbExpires", 0);
	}

	public void preferencesSetFbToken(String token, long expires) {
		prefs.edit().putString("fbToken", token).putLong("fbExpires", expires).apply();
	}

	public void preferencesEraseFbToken() {
		prefs.edit().remove("fbToken").remove("fbExpires").apply();
	}

	public boolean preferencesGetIfSinglePlayer() {
		return preferencesGetFacebookToken().equals("");
	}

	public int preferencesGetPlayStyle() {
		return prefs.getInt("playStyle", 0);
	}

	public void preferencesSetPlayStyle(int style) {
		prefs.edit().putInt("playStyle", style).apply();
	}

	public String preferencesGetOpponentId() {
		return get("opponentId");
	}

	public void preferencesSetOpponentId(String id) {
		put("opponentId", id);
	}

	public String preferencesGetOpponentName() {
		return get("opponentName");
	}

	public void preferencesSetOpponentName(String name) {
		put("opponentName", name);
	}

	public String preferencesGetOpponentWildCard() {
		return get("wildCard");
	}

	public void preferencesSetOpponentsWildCard(String id) {
		// Appends rather than replaces: each id is wrapped in double quotes and added to the end,
		// so after ids 7 and 9 the stored text is "7""9" with the quotes included.
		put("wildCard", get("wildCard") + "\"" + id + "\"");
	}

	public String preferencesGetNextDefend() {
		return get("nextDefend");
	}

	public String preferencesGetNextReplay() {
		return get("nextReplay");
	}

	public void preferencesSetNextReplay(String challengeId) {
		put("nextReplay", challengeId);
	}

	/**
	 * The key is "movie" plus the step, so step 2 reads movie2; DownloadFileTask writes these
	 * keys, and "" means that step's download failed.
	 */
	public String preferencesGetMoviePath(int step) {
		return get("movie" + step);
	}

	void preferencesSetMoviePath(int step, String name) {
		put("movie" + step, name);
	}

	public void preferencesSetUrlForUpload(String url) {
		put("uploadUrl", url);
	}

	public boolean preferencesGetNotFirstKick() {
		return prefs.getBoolean("notFirstKick", false);
	}

	public void preferencesSetNotFirstKick(boolean notFirst) {
		prefs.edit().putBoolean("notFirstKick", notFirst).apply();
	}

	public String preferencesGetMessage() {
		return get("message");
	}

	/**
	 * Sends the body, built from key/value pairs, as JSON (GET sends none) and returns the JSON
	 * answer, or null on any failure. The game token goes only to the game server.
	 */
	private JSONObject request(String method, String url, Object... body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod(method);
			if (url.startsWith(server) && !preferencesGetToken().equals("")) {
				c.setRequestProperty("Authorization", "Bearer " + preferencesGetToken());
			}
			if (!method.equals("GET")) {
				Map<String, Object> m = new HashMap<String, Object>();
				// Body items alternate key and value, so ("a", 1, "b", 2) becomes {"a":1,"b":2}; a
				// repeated key keeps its last value, and an odd count throws inside the try, so
				// the call returns null.
				for (int i = 0; i < body.length; i += 2) {
					m.put((String) body[i], body[i + 1]);
				}
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream os = c.getOutputStream();
				os.write(new JSONObject(m).toString().getBytes("UTF-8"));
				os.close();
			}
			// The \A delimiter makes the Scanner return the whole stream as one token. An error
			// status makes getInputStream throw, and non-JSON text fails the parse; both end in
			// null.
			return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A null answer is ignored, so the previous token survives an unreachable server; fields
	 * missing from a real answer overwrite with "" or 0.
	 */
	private void storeToken(JSONObject o) {
		if (o != null) {
			prefs.edit().putString("token", o.optString("token")).putLong("tokenExpires", o.optLong("expires"))
					.putString("userId", o.optString("userId")).apply();
		}
	}

	private void storeUser(JSONObject o) {
		if (o != null) {
			SharedPreferences.Editor e = prefs.edit().putString("userId", o.optString("userId"))
					.putString("name", o.optString("name")).putString("countryCode", o.optString("countryCode"))
					.putInt("timezone", o.optInt("timezone")).putLong("points", o.optLong("trainingPoints"));
			// An answer without fbId leaves the stored id alone, so a user record lacking it does
			// not wipe the locally set id.
			if (!o.optString("fbId").equals("")) {
				e.putString("fbId", o.optString("fbId"));
			}
			e.apply();
		}
	}

	public void serverGetTokenIncognito(String deviceId) {
		storeToken(request("POST", server + "token/incognito", "deviceId", deviceId));
	}

	/**
	 * Without the game token the Facebook token is not kept, so the next login sees a new token and
	 * tries again.
	 */
	public void serverGetTokenFacebook(String fbToken, long fbExpires) {
		JSONObject o = request("POST", server + "token/facebook", "fbToken", fbToken, "fbExpires", fbExpires, "fbId",
				preferencesGetFacebookId());
		storeToken(o);
		if (o == null) {
			preferencesEraseFbToken();
		}
	}

	public void serverGetUser() {
		storeUser(request("GET", server + "user"));
	}

	public void serverUpdateUser(String fbId, String name, String countryName, String countryCode, String avatarUrl,
			int timezone) {
		storeUser(request("PUT", server + "user", "fbId", fbId, "name", name, "countryName", countryName,
				"countryCode", countryCode, "avatarUrl", avatarUrl, "timezone", timezone));
	}

	public void serverImportFriends() {
		request("POST", server + "friends/import");
	}

	/**
	 * Posts the points together with those a failed post left over. Offline the points are kept
	 * for the next post and the local total changes. The flag is not used.
	 */
	public long serverSetTrainingPoints(int points, boolean flag) {
		// Example: with 10 points pending and 5 new ones, 15 are posted. On success the server
		// total replaces the local one and pending becomes 0. Offline, pending stays at 15 and the
		// local total grows by only 5, floored at 0.
		int toPost = prefs.getInt("pointsToPost", 0) + points;
		JSONObject o = request("POST", server + "points", "points", toPost);
		long total = o != null ? o.optLong("trainingPoints") : Math.max(0, preferencesGetTrainingPoints() + points);
		prefs.edit().putInt("pointsToPost", o != null ? 0 : toPost).putLong("points", total).apply();
		return total;
	}

	/**
	 * Stores the id of the first waiting challenge as nextDefend and returns the count; offline,
	 * it returns 0 and leaves nextDefend unchanged.
	 */
	public int serverGetChallenges() {
		JSONObject o = request("GET", server + "challenges");
		if (o == null) {
			return 0;
		}
		put("nextDefend", o.optString("first"));
		return o.optInt("count");
	}

	/**
	 * Same pattern as serverGetChallenges, but it fills nextReplay.
	 */
	public int serverGetReplays() {
		JSONObject o = request("GET", server + "replays");
		if (o == null) {
			return 0;
		}
		put("nextReplay", o.optString("first"));
		return o.optInt("count");
	}

	public ChallengeItem serverGetChallenge(String challengeId) {
		JSONObject o = request("GET", server + "challenges/" + challengeId);
		return o == null ? null : new ChallengeItem(o);
	}

	public ChallengeItem serverDefend(String challengeId, String soundClipUrl, String direction) {
		JSONObject o = request("POST", server + "challenges/" + challengeId + "/defend", "direction", direction,
				"soundClipUrl", soundClipUrl);
		return o == null ? null : new ChallengeItem(o);
	}

	public void serverDefendComplete(String challengeId) {
		request("POST", server + "challenges/" + challengeId + "/complete");
	}

	public void serverSeenReplay(String challengeId) {
		request("POST", server + "challenges/" + challengeId + "/seen");
	}

	public String serverGetSASForSoundClip() {
		JSONObject o = request("GET", server + "upload-url");
		return o == null ? "" : o.optString("url");
	}

	/**
	 * Copies in 8 KB chunks until the end of the stream, then closes both streams, so the caller
	 * gives up both of them.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		out.close();
	}

	/**
	 * Records about 5 s from the microphone into files/recording.3gp and PUTs the file to url.
	 */
	private void recordAndUpload(String url) throws Exception {
		File file = new File(context.getFilesDir(), "recording.3gp");
		MediaRecorder r = new MediaRecorder();
		try {
			r.setAudioSource(MediaRecorder.AudioSource.MIC);
			r.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			r.setOutputFile(file.getPath());
			r.prepare();
			r.start();
			// Published only after start succeeds, so amplitude polling sees the recorder only
			// while it records; the finally block clears it before release.
			recorder = r;
			// Blocks the calling worker thread for the whole 5 s recording window.
			Thread.sleep(5000);
			r.stop();
		} finally {
			recorder = null;
			r.release();
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "audio/3gpp");
		copy(new FileInputStream(file), c.getOutputStream());
		// getResponseCode sends the request. Any status of 300 or more throws; shoot turns that
		// into code 3, while the defend path logs it and goes on.
		if (c.getResponseCode() >= 300) {
			throw new IOException("upload failed: " + c.getResponseCode());
		}
	}

	public double audioGetAmplitude() {
		// Reads the field once, so a clear between the test and the call cannot cause a null
		// dereference.
		MediaRecorder r = recorder;
		return r == null ? 0 : r.getMaxAmplitude();
	}

	/**
	 * Reports to the handler in arg1: 1 shot sent (at Vanessa: her challenge stored as next
	 * replay), 2 the opponent lacks the app (invite text stored as message), 3 error.
	 */
	private void shoot(final String direction, final String opponentId, final Handler handler, final boolean vanessa) {
		new Thread(new Runnable() {
			public void run() {
				// Starts at 3, so any exception reports an error, including one caused by a null
				// answer from request.
				int code = 3;
				try {
					// An unreachable server yields "" here; recordAndUpload then still records for
					// 5 s before the empty URL fails, ending in code 3.
					String url = serverGetSASForSoundClip();
					recordAndUpload(url);
					JSONObject o = request("POST", server + "shoot", "direction", direction, "opponentId", opponentId,
							"soundClipUrl", url.substring(0, url.indexOf("?")));
					if (o.getString("status").equals("noapp")) {
						put("message", o.getString("message"));
						code = 2;
					} else {
						if (vanessa) {
							put("nextReplay", o.getString("challengeId"));
						}
						code = 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// arg1 carries the code; the message is handled on the handler's own looper, so
				// the UI can react there.
				handler.obtainMessage(0, code, 0).sendToTarget();
			}
		}).start();
	}

	public void audioStartRecordingAndShoot(String direction, String opponentId, Handler handler) {
		shoot(direction, opponentId, handler, false);
	}

	public void audioStartRecordingAndShootToVanessa(String direction, String opponentId, Handler handler) {
		shoot(direction, opponentId, handler, true);
	}

	/**
	 * Records and uploads to the stored upload URL, completes the defend even when the upload
	 * failed, then reports arg1 2.
	 */
	public void audioStartRecordingAndDefend(final String challengeId, final Handler handler) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Uses the URL that preferencesSetUrlForUpload stored; if none was stored, ""
					// makes the upload fail after the recording.
					recordAndUpload(get("uploadUrl"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				serverDefendComplete(challengeId);
				handler.obtainMessage(0, 2, 0).sendToTarget();
			}
		}).start();
	}

	public void facebookGetNameFromId(final String id, final TextView view) {
		new Thread(new Runnable() {
			public void run() {
				// Runs off the UI thread because request blocks. The TextView is touched only on
				// the main looper, and a failed lookup leaves its text unchanged.
				final JSONObject o = request("GET", graph + id + "?fields=name");
				if (o != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							view.setText(o.optString("name"));
						}
					});
				}
			}
		}).start();
	}

	public String facebookGetPictureFromId(String id) {
		String url = graph + id + "/picture";
		JSONObject o = request("GET", url + "?redirect=false");
		// With redirect=false the answer carries the image URL in data.url; offline, or without
		// that field, the plain picture URL is returned.
		return o == null ? url : o.optJSONObject("data").optString("url", url);
	}

	public ArrayList<CountryItem> countryGetList() {
		ArrayList<CountryItem> list = new ArrayList<CountryItem>();
		for (String line : context.getResources().getStringArray(R.array.countries)) {
			// Each line is code;name;fifa with an optional fourth field naming the drawable.
			// Without that field the lower-cased code is used, so "DE;Germany;GER" maps to the
			// drawable de.
			String[] f = line.split(";");
			list.add(new CountryItem(f[0], f[1], f[2], context.getResources().getIdentifier(
					f.length > 3 ? f[3] : f[0].toLowerCase(), "drawable", context.getPackageName())));
		}
		return list;
	}

	public CountryItem countryGetData(String code) {
		// Rebuilds the whole list on each call and compares codes case-insensitively; it returns
		// null when nothing matches.
		for (CountryItem country : countryGetList()) {
			if (country.getCodeId().equalsIgnoreCase(code)) {
				return country;
			}
		}
		return null;
	}

	public Bitmap bitmapGetRoundedShape(Bitmap bitmap) {
		// Crops to the shorter side. A 200x120 bitmap gives a 120x120 circle taken from its left
		// part, because the clamped shader places the source at the origin.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return out;
	}

	public boolean networkAvailable() {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// Requires a connected network, not just a connecting one; no active network gives false.
		return info != null && info.isConnected();
	}

	public void shareEmail(String to, String cc, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		// NEW_TASK lets a non-activity context start the intent; if no app can handle it, the
		// exception is only logged.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
