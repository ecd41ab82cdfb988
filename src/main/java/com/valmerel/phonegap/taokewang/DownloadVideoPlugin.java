/*
 * Queues video downloads through the system DownloadManager and tracks them in two JSON arrays in
 * the "download" shared preferences: one of pending downloads with their progress, and one of
 * finished downloads. execute hands the work to Cordova's thread pool. downloadVideo enqueues a
 * request for a randomly named file under /Taokewang/Temp/, records it with putQueue, and on the
 * first call registers a broadcast receiver and a content observer. The observer refreshes
 * progress for every queued id through savedProgress, while the receiver removes a finished id
 * with popQueue. The three preference writers are synchronized on the plugin, so their
 * read-modify-write cycles on the same string do not interleave.
 */
package com.valmerel.phonegap.taokewang;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadVideoPlugin extends CordovaPlugin {

	/**
	 * Action name that execute matches; any other action goes to the base class.
	 */
	public static final String ACTION = "download_video";

	/**
	 * Preference keys for the completed and pending lists; PlayVideoActivity and taokewang read
	 * the same keys, so the strings must stay identical in all three places.
	 */
	public static final String DOWNLOAD_COMPLETE = "download_complete";
	public static final String DOWNLOAD_QUEUE = "download_queque";

	/**
	 * Registered with notifyForDescendants true, so changes to individual download rows under this
	 * URI also reach the observer.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

	private DownloadManager downloadManager = null;

	private Activity context = null;

	/**
	 * Set on the first download so the receiver and observer are registered once, and checked in
	 * onDestroy so unregistering is attempted only after a registration.
	 */
	private boolean registered = false;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				// Falls back to -1 when the extra is absent; isSuccessful then finds no row and
				// popQueue finds no entry, so nothing moves to the completed list.
				final long downid = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				// Success is read from the manager's status column rather than taken from the
				// broadcast itself.
				final boolean successful = isSuccessful(downid);
				// popQueue runs whether or not the download succeeded, so failed downloads also
				// leave the pending queue.
				popQueue(downid, successful);
				if (successful) {
					Toast.makeText(context, "下载完成", Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * Runs on each change under CONTENT_URI and recomputes progress for every id still in the
	 * pending queue.
	 */
	private ContentObserver downloadChangeObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
			DownloadManager.Query query = new DownloadManager.Query();
			// Filters by the ids saved in the queue, so only downloads this plugin enqueued are
			// read.
			query.setFilterById(internalDownloadIds());
			Cursor cursor = internalGetDownloadManager().query(query);
			while (cursor != null && cursor.moveToNext()) {
				long fileLength = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				long downloadLength = cursor.getLong(cursor
						.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
				// Progress is stored as a fraction rather than a percentage: 5,000,000 of
				// 20,000,000 bytes gives 0.25.
				double progress = downloadLength / (double) fileLength;
				savedProgress(id, progress);
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	};

	private SharedPreferences prefs = null;

	/**
	 * Returns true as soon as the work is scheduled; the callback is only ever used for a JSON
	 * error, so success is never reported back.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (ACTION.equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Expects the first argument to be an object with g3, url2, subject_id and
						// name; a missing key throws and its message goes to the error callback.
						JSONObject object = args.getJSONObject(0);
						// Both branches build the same URL, turning url2 "a/b.flv" into
						// ".../a/b.mp4"; only the last flag differs, and it decides whether mobile
						// data is allowed.
						if (object.getBoolean("g3")) {
							downloadVideo(
									"http://s1.media.example/" + object.getString("url2").replace(".flv", ".mp4"),
									object.getString("subject_id"), object.getString("name"), true);
						} else {
							downloadVideo(
									"http://s1.media.example/" + object.getString("url2").replace(".flv", ".mp4"),
									object.getString("subject_id"), object.getString("name"), false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						callbackContext.error(e.getMessage());
					}
				}
			});
			return true;
		}
		return super.execute(action, args, callbackContext);
	}

	private void downloadVideo(String url, String id, String name, boolean g3) {
		// The random name keeps two downloads of the same subject from colliding; the link from
		// subject id to file is kept in the queue entry.
		String tmpName = UUID.randomUUID().toString();
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		if (g3) {
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		} else {
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		}
		// Creates the folder under the external storage root before the request points its
		// destination there.
		mkdirs();
		request.setDestinationInExternalPublicDir("/Taokewang/Temp/", tmpName);
		request.setVisibleInDownloadsUi(true);
		request.setTitle(name);
		// Enqueuing first also sets the context field through internalGetDownloadManager, which
		// internalPreferences needs before putQueue reads preferences.
		long downId = internalGetDownloadManager().enqueue(request);
		putQueue(downId, id, tmpName);
		if (!registered) {
			registered = true;
			internalGetContext().registerReceiver(receiver,
					new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			internalGetContext().getContentResolver()
					.registerContentObserver(CONTENT_URI, true, downloadChangeObserver);
		}
	}

	/**
	 * Appends an entry with progress 0; a missing key starts from an empty array, and commit
	 * writes the value synchronously.
	 */
	private synchronized void putQueue(long downid, String id, String name) {
		String savedQueue = internalPreferences().getString(DOWNLOAD_QUEUE, "[]");
		try {
			JSONArray array = new JSONArray(savedQueue);
			JSONObject object = new JSONObject();
			object.put("downid", downid);
			object.put("id", id);
			object.put("name", name);
			object.put("progress", 0);
			array.put(object);
			internalPreferences().edit().putString(DOWNLOAD_QUEUE, array.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	private synchronized void popQueue(long downid, boolean successful) {
		String savedQueue = internalPreferences().getString(DOWNLOAD_QUEUE, "[]");
		try {
			String id = null, name = null;
			JSONArray newArray = new JSONArray();
			JSONArray array = new JSONArray(savedQueue);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				if (object.getLong("downid") == downid) {
					id = object.getString("id");
					name = object.getString("name");
				} else {
					newArray.put(object);
				}
			}
			internalPreferences().edit().putString(DOWNLOAD_QUEUE, newArray.toString()).commit();
			// id stays null when no entry matched, for example with the -1 fallback, so nothing is
			// added to the completed list.
			if (successful && id != null && name != null) {
				savedQueue = internalPreferences().getString(DOWNLOAD_COMPLETE, "[]");
				JSONArray array1 = new JSONArray(savedQueue);
				JSONObject object = new JSONObject();
				object.put("id", id);
				object.put("name", name);
				array1.put(object);
				internalPreferences().edit().putString(DOWNLOAD_COMPLETE, array1.toString()).commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets progress on each entry with a matching downid; an unknown id leaves the entries
	 * unchanged, although the array is still written back.
	 */
	private synchronized void savedProgress(long id, double progress) {
		String savedQueue = internalPreferences().getString(DOWNLOAD_QUEUE, "[]");
		try {
			JSONArray array = new JSONArray(savedQueue);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				if (object.getLong("downid") == id) {
					object.put("progress", progress);
				}
			}
			internalPreferences().edit().putString(DOWNLOAD_QUEUE, array.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when the cursor is null, when no row exists for the id, or when the status is
	 * anything other than successful.
	 */
	private boolean isSuccessful(long downid) {
		Cursor cursor = internalGetDownloadManager().query(new DownloadManager.Query().setFilterById(downid));
		if (cursor == null) {
			return false;
		}
		boolean successful = cursor.moveToFirst() && cursor.getInt(
				cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
		cursor.close();
		return successful;
	}

	/**
	 * Returns the queued ids in queue order, or an empty array when the saved string cannot be
	 * parsed.
	 */
	private long[] internalDownloadIds() {
		String saved = internalPreferences().getString(DOWNLOAD_QUEUE, "[]");
		try {
			JSONArray array = new JSONArray(saved);
			long[] ls = new long[array.length()];
			for (int i = 0; i < array.length(); i++) {
				ls[i] = array.getJSONObject(i).getLong("downid");
			}
			return ls;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new long[0];
	}

	private DownloadManager internalGetDownloadManager() {
		if (downloadManager == null) {
			downloadManager = (DownloadManager) internalGetContext().getSystemService(
					Context.DOWNLOAD_SERVICE);
		}
		return downloadManager;
	}

	private Activity internalGetContext() {
		if (context == null) {
			context = this.cordova.getActivity();
		}
		return context;
	}

	/**
	 * Reads the context field directly, so internalGetContext must have run first; every caller
	 * reaches this after the download manager was obtained or the listeners were registered
	 * through it.
	 */
	private SharedPreferences internalPreferences() {
		if (prefs == null) {
			prefs = context.getSharedPreferences("download", Context.MODE_PRIVATE);
		}
		return prefs;
	}

	/**
	 * The path matches the relative folder passed to setDestinationInExternalPublicDir, so the
	 * downloaded files land inside it.
	 */
	private void mkdirs() {
		String path = Environment.getExternalStorageDirectory().getPath() + "/Taokewang/Temp/";
		File folder = new File(path);
		if (!folder.exists()) {
			folder.mkdirs();
		}
	}

	@Override
	public void onDestroy() {
		// Both listeners are unregistered only when downloadVideo registered them.
		if (registered) {
			internalGetContext().unregisterReceiver(receiver);
			internalGetContext().getContentResolver()
					.unregisterContentObserver(downloadChangeObserver);
		}
		super.onDestroy();
	}

}
