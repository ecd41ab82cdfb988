/*
 * Robolectric tests that build a fresh Page, call the page's taokewangApp methods by name and
 * check what the activity then loads, starts, uploads or enqueues. The site runs once per class
 * and stores uploads in Page.SITE_STORE, where the post test reads them back. Network state,
 * signatures and download completion are faked through shadows, and the main looper is idled
 * before each check so that posted loads and broadcast receivers have run.
 */
package com.valmerel.phonegap.taokewang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class TaokewangTest {

	/**
	 * Picked and captured images reach the page as this javascript: call; the tests append the
	 * expected base64 PNG data and the closing quote and parenthesis.
	 */
	private static final String IMAGE_URL = "javascript:loadImageUrl('data:image/png;base64,";

	@BeforeClass
	public static void startSite() throws Exception {
		// Page.startSite ignores a BindException, so if VideoTest already started the site in this
		// JVM, both classes share that server and its store.
		Page.startSite();
	}

	@Test
	public void startLoadsTheConfiguredStartPageWithTheAppObject() throws Exception {
		Page page = new Page();
		assertEquals("file:///android_asset/www/index.html", page.lastLoadedUrl());
		assertNotNull(shadowOf(page.webView).getJavascriptInterface("taokewangApp"));
		assertNotNull(page.activity.getAssets().open("www/cordova.js"));
	}

	@Test
	public void loadNativeViewLoadsTheLocalPage() throws Exception {
		Page page = new Page();
		page.call("loadNativeView", "x.html");
		assertEquals("file:///android_asset/www/x.html", page.lastLoadedUrl());
	}

	@Test
	public void getVersionAnswersTheManifestsVersionName() throws Exception {
		assertEquals("1.0.0", new Page().call("getVersion"));
	}

	@Test
	public void aPickedImageReachesThePage() throws Exception {
		Page page = new Page();
		page.call("getContent");
		// A pick uses request code 1 and a capture 2; receiveResult answers with this same started
		// intent, so that code comes back with the result.
		IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
		assertEquals("image/*", started.intent.getType());
		assertEquals(1, started.requestCode);

		byte[] image = { 1, 2, 3, 4, 5 };
		Uri uri = Uri.parse("content://media/external/images/media/1");
		// The page gets the served bytes unchanged: {1, 2, 3, 4, 5} encode without line breaks to
		// AQIDBAU=.
		shadowOf(page.activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
		shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(IMAGE_URL + Base64.encodeToString(image, Base64.NO_WRAP) + "')", page.lastLoadedUrl());
	}

	@Test
	public void aPhotoTakenReachesThePageAsPng() throws Exception {
		Page page = new Page();
		page.call("getCapture");
		IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		assertEquals(2, started.requestCode);

		Bitmap photo = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The camera's data extra holds a Bitmap that the app is expected to re-encode as PNG at
		// quality 100, so the same 4 by 3 bitmap is encoded here the same way to get the expected
		// bytes.
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertEquals(IMAGE_URL + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "')", page.lastLoadedUrl());
	}

	@Test
	public void postUploadsTheImageToTheSiteAndAnswersWhatItStored() throws Exception {
		Page page = new Page();
		byte[] image = { 9, 8, 7, 6 };
		// Base64.DEFAULT ends the text with a line break, which the site's MIME decoder skips;
		// post hands back the site's JSON with the stored name and byte count.
		JSONObject stored = new JSONObject((String) page.call("post", "data:image/png;base64," + Base64.encodeToString(image, Base64.DEFAULT)));
		assertEquals(image.length, stored.getInt("size"));
		assertArrayEquals(image, Files.readAllBytes(new File(Page.SITE_STORE, stored.getString("name")).toPath()));

		// The site answers 400 to text that is not a data:image/ URL with ;base64, in it, and post
		// gives null for such input.
		assertNull(page.call("post", "no image"));
	}

	@Test
	public void isWifiOnlyOnAnActiveWifiNetwork() throws Exception {
		Page page = new Page();
		// An active Wi-Fi network gives true; an active mobile network, or none at all, gives
		// false.
		network(page, ConnectivityManager.TYPE_WIFI);
		assertEquals(true, page.call("isWifi"));
		network(page, ConnectivityManager.TYPE_MOBILE);
		assertEquals(false, page.call("isWifi"));
		shadowOf(page.activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals(false, page.call("isWifi"));
	}

	@Test
	public void updateDownloadsOnWifiOnlyAndOffersAnApkSignedAsTheApp() throws Exception {
		Page page = new Page();
		ShadowDownloadManager downloads = shadowOf(page.activity.getSystemService(DownloadManager.class));
		network(page, ConnectivityManager.TYPE_MOBILE);
		page.call("updateNewVersion");
		// On mobile nothing is enqueued at all, not even a request limited to Wi-Fi.
		assertEquals(0, downloads.getRequestCount());

		network(page, ConnectivityManager.TYPE_WIFI);
		page.call("updateNewVersion");
		assertEquals(1, downloads.getRequestCount());
		assertEquals("http://m.media.example/taokewang.apk", shadowOf(downloads.getRequest(0)).getUri().toString());
		assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(downloads.getRequest(0)).getAllowedNetworkTypes());

		// 0102 is also the installed app's signature in updateDownloaded, so this apk matches and
		// the install intent is started.
		Intent install = updateDownloaded(page, new Signature("0102"));
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk()), install.getData());
	}

	@Test
	public void updateOffersNothingForAnApkSignedOtherwiseOrMissing() throws Exception {
		Page page = new Page();
		network(page, ConnectivityManager.TYPE_WIFI);
		page.call("updateNewVersion");
		// Each updateNewVersion call enqueues a new request and updateDownloaded completes the
		// newest, so the second check works on a fresh download.
		assertNull(updateDownloaded(page, new Signature("0a0b")));
		page.call("updateNewVersion");
		assertNull(updateDownloaded(page, null));
	}

	/**
	 * Completes the newest download and returns the activity the app then starts, or null;
	 * apkSignature null stands for an apk the package manager cannot read.
	 */
	private static Intent updateDownloaded(Page page, Signature apkSignature) {
		ShadowPackageManager packages = shadowOf(page.activity.getPackageManager());
		packages.getInternalMutablePackageInfo(page.activity.getPackageName()).signatures = new Signature[] { new Signature("0102") };
		PackageInfo archive = null;
		if (apkSignature != null) {
			archive = new PackageInfo();
			archive.packageName = page.activity.getPackageName();
			archive.signatures = new Signature[] { apkSignature };
		}
		// A null archive makes getPackageArchiveInfo give null for this path, as for a missing
		// file.
		packages.setPackageArchiveInfo(apk().getPath(), archive);
		// Ids are taken to run 0, 1, 2 in enqueue order, so after two enqueues the newest id is 2
		// - 1 = 1.
		long downId = shadowOf(page.activity.getSystemService(DownloadManager.class)).getRequestCount() - 1;
		page.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downId));
		// The completion receiver runs on the main looper; without idling, no activity would have
		// been started yet.
		Page.idle();
		return shadowOf(page.activity).getNextStartedActivity();
	}

	private static File apk() {
		return new File(Environment.getExternalStorageDirectory(), "Taokewang/Temp/taokewang.apk");
	}

	private static void network(Page page, int type) {
		NetworkInfo network = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(page.activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
	}
}
