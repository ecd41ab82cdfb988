/*
 * Main Cordova activity that loads the configured start page and exposes an anonymous object to
 * the page's JavaScript as taokewangApp. That object posts base64 images to the server and reads
 * or prunes the download lists DownloadVideoPlugin keeps in the "download" preferences. It also
 * reports Wi-Fi state and the app version, opens an image picker or the camera, and downloads an
 * update APK. The APK is offered for install only when its signatures match this app's. Picker and
 * camera results come back through onActivityResult, which hands the image to the page's
 * loadImageUrl function as a PNG data URL.
 */
package com.valmerel.phonegap.taokewang;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class taokewang extends CordovaActivity {

	public static final String RequestURL = "http://m.media.example/uploader.php";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.init();
		super.loadUrl(Config.getStartUrl());
		// Must follow init, which creates appView; the page reaches these methods through the
		// global taokewangApp.
		appView.addJavascriptInterface(service, "taokewangApp");
	}

	private Object service = new Object() {

		@JavascriptInterface
		public void loadNativeView(String url) {
			// Resolves the relative path against the packaged www assets.
			appView.loadUrl("file:///android_asset/www/" + url);
		}

		@JavascriptInterface
		public String post(String base64) {
			HttpPost request = new HttpPost("http://m.media.example/index.php/uploader");
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("image", base64));
			try {
				HttpEntity entity = new UrlEncodedFormEntity(pairs, HTTP.UTF_8);
				request.setEntity(entity);
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return EntityUtils.toString(response.getEntity());
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		private SharedPreferences prefs = null;

		private SharedPreferences internalPreferences() {
			if (prefs == null) {
				prefs = taokewang.this.getSharedPreferences("download", Context.MODE_PRIVATE);
			}
			return prefs;
		}

		@JavascriptInterface
		public String getDownloadinglist() {
			return internalPreferences().getString(DownloadVideoPlugin.DOWNLOAD_QUEUE, "[]");
		}

		@JavascriptInterface
		public String getDownloadCompletedList() {
			return internalPreferences().getString(DownloadVideoPlugin.DOWNLOAD_COMPLETE, "[]");
		}

		@JavascriptInterface
		public boolean isWifi() {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			// false when there is no active network.
			return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
		}

		@JavascriptInterface
		public void removeVideo(String sonids) {
			String[] sonidsString = sonids.split(",");
			long[] sonid = new long[sonidsString.length];
			for (int i = 0; i < sonidsString.length; i++) {
				sonid[i] = Long.parseLong(sonidsString[i]);
			}
			String saved = internalPreferences().getString(DownloadVideoPlugin.DOWNLOAD_COMPLETE, "[]");
			try {
				JSONArray array = new JSONArray(saved);
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					long id = object.getLong("id");
					for (int j = 0; j < sonid.length; j++) {
						if (sonid[j] == id) {
							String path = Environment.getExternalStorageDirectory().getPath()
									+ "/Taokewang/Temp/" + object.getString("name");
							File file = new File(path);
							if (file.exists()) {
								file.delete();
							}
							// Entries are marked here and dropped in a second pass, so the array
							// is never changed while it is being walked.
							object.put("removed", true);
						}
					}
				}
				JSONArray newArray = new JSONArray();
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					// opt returns null when the key is absent, which selects the entries that were
					// not marked.
					if (object.opt("removed") == null) {
						newArray.put(object);
					}
				}
				internalPreferences().edit().putString(DownloadVideoPlugin.DOWNLOAD_COMPLETE, newArray.toString())
						.commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void getContent() {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTmpFile()));
			intent.putExtra("outputFormat", CompressFormat.PNG.toString());
			startActivityForResult(intent, 1);
		}

		@JavascriptInterface
		public void getCapture() {
			Intent intent = new Intent();
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			// Request code 2; with no EXTRA_OUTPUT set, camera apps return a thumbnail bitmap in
			// the "data" extra, which onActivityResult reads.
			startActivityForResult(intent, 2);
		}

		private File getTmpFile() {
			String path = Environment.getExternalStorageDirectory().getPath() + "/Taokewang/Image/";
			File folder = new File(path);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			return new File(path + UUID.randomUUID().toString() + ".png");
		}

		// Deletes any earlier taokewang.apk so the new download can use that fixed name.
		private void checkFile() {
			String path = Environment.getExternalStorageDirectory().getPath() + "/Taokewang/Temp/";
			File folder = new File(path);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			File file = new File(path + "taokewang.apk");
			if (file.exists()) {
				file.delete();
			}
		}

		@JavascriptInterface
		public void updateNewVersion() {
			System.err.println("updateNewVersion invoke!");
			// Does nothing unless the active network is Wi-Fi.
			if (isWifi()) {
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://m.media.example/taokewang.apk"));
				checkFile();
				request.setDestinationInExternalPublicDir("/Taokewang/Temp/", "taokewang.apk");
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
				request.setVisibleInDownloadsUi(true);
				request.setTitle("淘课网更新");
				DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
				// downId is captured so the receiver ignores completions of other downloads, such
				// as videos.
				final long downId = downloadManager.enqueue(request);
				registerReceiver(new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
								&& intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downId) {
							// Unregisters on its own download's completion, before the signature
							// check, so it acts once even when the install is skipped.
							unregisterReceiver(this);
							String path = Environment.getExternalStorageDirectory().getPath()
									+ "/Taokewang/Temp/taokewang.apk";
							// The download status is not checked here; a missing or broken file
							// makes getPackageArchiveInfo return null, so isSignedAsThisApp
							// returns false.
							if (!isSignedAsThisApp(path)) {
								return;
							}
							Toast.makeText(taokewang.this, "请更新淘课网!", Toast.LENGTH_LONG).show();
							Intent installApk = new Intent();
							installApk.setAction(Intent.ACTION_VIEW);
							installApk.setDataAndType(Uri.parse("file://" + path),
									"application/vnd.android.package-archive");
							installApk.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(installApk);
						}
					}
				}, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			}
		}

		@JavascriptInterface
		public String getVersion() {
			String packName = getPackageName();
			String versionName = null;
			try {
				versionName = getPackageManager().getPackageInfo(packName, 0).versionName;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			return versionName;
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if ((requestCode == 1 || requestCode == 2) && intent != null) {
			Uri uri = intent.getData();
			Bitmap photo = intent.getParcelableExtra("data");
			if (uri != null || photo != null) {
				ContentResolver resolver = getContentResolver();
				try {
					InputStream inputStream = uri != null ? resolver.openInputStream(uri) : png(photo);
					String encoder = Base64.encodeToString(in2byte(inputStream), Base64.NO_WRAP);
					inputStream.close();
					encoder = "data:image/png;base64," + encoder;
					// The whole data URL is placed inside single quotes in a javascript: URL that
					// calls the page's loadImageUrl.
					appView.loadUrl("javascript:loadImageUrl('{url}')".replace("{url}", encoder));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns true only when the archive's package name equals this app's and both signature sets
	 * are non-null and equal; any missing piece gives false.
	 */
	private boolean isSignedAsThisApp(String apkPath) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			Signature[] own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (own == null || own.length == 0) {
				return false;
			}
			List<Signature> ownList = Arrays.asList(own);
			List<Signature> apkList = Arrays.asList(archive.signatures);
			// Checking containment both ways compares the sets regardless of order: own [A]
			// against apk [A, B] fails the first check and returns false.
			return ownList.containsAll(apkList) && apkList.containsAll(ownList);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Compresses the whole bitmap into memory; the quality value 100 has no effect because PNG is
	 * lossless.
	 */
	private InputStream png(Bitmap photo) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(CompressFormat.PNG, 100, png);
		return new ByteArrayInputStream(png.toByteArray());
	}

	/**
	 * Copies in 1024-byte chunks until read returns no more bytes; the stream is left open for the
	 * caller to close.
	 */
	private byte[] in2byte(InputStream inputStream) throws IOException {
		ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
		byte[] buffered = new byte[1024];
		int rc = 0;
		while ((rc = inputStream.read(buffered, 0, 1024)) > 0) {
			swapStream.write(buffered, 0, rc);
		}
		return swapStream.toByteArray();
	}
}
