/*
 * Plays one video full screen in landscape, using the video_data extra: the JSON array that
 * PlayVideoActivityPlugin passes on. onCreate looks up the last element's nid in the completed
 * list that DownloadVideoPlugin keeps in the same "download" preferences. On a match it plays the
 * stored file from /Taokewang/Temp/; otherwise it streams the first element's url2 from the media
 * host. The activity finishes when playback completes, and a separate thread reports the play to
 * the server.
 */
package com.valmerel.phonegap.taokewang;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayVideoActivity extends Activity {

	private VideoView videoView;

	private SharedPreferences prefs = null;

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a portrait start triggers the switch; a landscape start is left as it is.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// Window features must be requested before setContentView, hence this order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.play_view_layout);
		String data = getIntent().getStringExtra("video_data");
		videoView = findViewById(R.id.VideoPlay);
		MediaController mediaController = new MediaController(this);
		videoView.setMediaController(mediaController);
		// getSubjectId gives -1 when parsing fails, which matches only a completed entry whose id
		// is -1.
		String location = internalUrl(getSubjectId(data));
		if (location != null) {
			// The stored name is the random file name DownloadVideoPlugin chose, joined to the
			// folder it downloaded into.
			location = Environment.getExternalStorageDirectory().getPath() + "/Taokewang/Temp/"
					+ location;
			videoView.setVideoPath(location);
		} else {
			videoView.setVideoURI(Uri.parse(getUrl(data)));
		}
		videoView.start();
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		savePlayHistory(data);
	}

	/**
	 * Network I/O runs on a new thread; failures are only printed, and the response body is logged
	 * only on HTTP 200.
	 */
	private void savePlayHistory(final String data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray array = new JSONArray(data);
					// Reads uid, tid and nid from the last array element, the same element
					// getSubjectId uses.
					JSONObject history = array.getJSONObject(array.length() - 1);
					String jsonp = "http://m.media.example/index.php/subject_palyhistory/create?uid="
							+ history.getString("uid") + "&tid=" + history.getString("tid") + "&nid="
							+ history.getString("nid");
					Log.i("JSONP", jsonp);
					HttpGet httpGet = new HttpGet(jsonp);
					HttpResponse response = new DefaultHttpClient().execute(httpGet);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						Log.i("JSONP", EntityUtils.toString(response.getEntity()));
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private String getUrl(String data) {
		try {
			JSONArray array = new JSONArray(data);
			if (array.length() > 0) {
				String url = array.getJSONObject(0).getString("url2").replace(".flv", ".mp4");
				return "http://s1.media.example/" + url;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private long getSubjectId(String data) {
		try {
			JSONArray array = new JSONArray(data);
			return array.getJSONObject(array.length() - 1).getLong("nid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Returns the file name of the first completed entry whose id equals subject_id; getLong also
	 * accepts numeric strings such as "42", which is how putQueue stored the id.
	 */
	private String internalUrl(long subject_id) {
		String savedComplete = internalPreferences().getString(
				DownloadVideoPlugin.DOWNLOAD_COMPLETE, "[]");
		try {
			JSONArray array = new JSONArray(savedComplete);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				if (object.getLong("id") == subject_id) {
					return object.getString("name");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uses the same preference file name as DownloadVideoPlugin, so both see the same lists.
	 */
	private SharedPreferences internalPreferences() {
		if (prefs == null) {
			prefs = this.getSharedPreferences("download", Context.MODE_PRIVATE);
		}
		return prefs;
	}

}
