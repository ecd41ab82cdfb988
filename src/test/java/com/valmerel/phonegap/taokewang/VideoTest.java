/*
 * Robolectric tests of video download and playback, driven through cordova.exec calls to
 * DownloadVideoPlugin and PlayVideoActivityPlugin and through the page's taokewangApp queries.
 * download_video keeps working after exec returns, so tests poll getDownloadinglist until the
 * entries appear, then fake progress and status on the shadow DownloadManager and deliver the
 * completion broadcast. Completed videos live in the download preferences and their files in
 * Taokewang/Temp; some tests write those preferences directly to set up a state.
 */
package com.valmerel.phonegap.taokewang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.widget.VideoView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	@BeforeClass
	public static void startSite() throws Exception {
		Page.startSite();
	}

	@Test
	public void downloadVideoRequestsTheMp4OnTheAllowedNetworksAndQueuesIt() throws Exception {
		Page page = new Page();
		ShadowDownloadManager downloads = shadowOf(page.activity.getSystemService(DownloadManager.class));
		// Video 7 may use Wi-Fi only and video 8 (g3 true) mobile as well; both downloads run at
		// once, so the queue is awaited only after both have started.
		download(page, false, "7");
		download(page, true, "8");
		queued(page, 2);

		JSONArray queue = new JSONArray((String) page.call("getDownloadinglist"));
		assertEquals(2, queue.length());
		for (int i = 0; i < 2; i++) {
			JSONObject entry = queue.getJSONObject(i);
			// Queue order is not relied on: each entry finds its request by downid and its
			// expected settings by id.
			ShadowRequest request = shadowOf(downloads.getRequest(entry.getLong("downid")));
			boolean g3 = entry.getString("id").equals("8");
			assertEquals("http://s1.media.example/video/" + entry.getString("id") + ".mp4", request.getUri().toString());
			assertEquals("lesson " + entry.getString("id"), request.getTitle());
			assertEquals(g3 ? DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI
					: DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
			assertEquals(new File(temp(), entry.getString("name")).getPath(), request.getDestination().getPath());
			assertEquals(0, entry.getDouble("progress"), 0);
		}
	}

	@Test
	public void downloadProgressIsStoredAndTheCompletedDownloadIsListed() throws Exception {
		Page page = new Page();
		ShadowDownloadManager downloads = shadowOf(page.activity.getSystemService(DownloadManager.class));
		download(page, false, "7");
		// Waiting for one entry before starting the second makes 7 the first entry, which the
		// checks below rely on.
		queued(page, 1);
		download(page, false, "8");
		queued(page, 2);
		JSONObject first = new JSONArray((String) page.call("getDownloadinglist")).getJSONObject(0);
		ShadowRequest request = shadowOf(downloads.getRequest(first.getLong("downid")));
		request.setTotalSize(200);
		request.setBytesSoFar(50);
		// After the change notice the stored progress is bytes so far over total size: 50 / 200 =
		// 0.25.
		page.activity.getContentResolver().notifyChange(DownloadVideoPlugin.CONTENT_URI, null);
		assertEquals(0.25, new JSONArray((String) page.call("getDownloadinglist")).getJSONObject(0).getDouble("progress"), 0);

		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// A successful download leaves the queue, joins the completed list with only its id and
		// name, and shows one toast.
		completes(page, first.getLong("downid"));
		JSONArray queue = new JSONArray((String) page.call("getDownloadinglist"));
		assertEquals(1, queue.length());
		assertEquals("8", queue.getJSONObject(0).getString("id"));
		String completed = "[{\"id\":\"7\",\"name\":\"" + first.getString("name") + "\"}]";
		assertEquals(completed, page.call("getDownloadCompletedList"));
		assertEquals("下载完成", ShadowToast.getTextOfLatestToast());

		// A failed download leaves the queue too, but adds no completed entry and no second toast.
		shadowOf(downloads.getRequest(queue.getJSONObject(0).getLong("downid"))).setStatus(DownloadManager.STATUS_FAILED);
		completes(page, queue.getJSONObject(0).getLong("downid"));
		assertEquals("[]", page.call("getDownloadinglist"));
		assertEquals(completed, page.call("getDownloadCompletedList"));
		assertEquals(1, ShadowToast.shownToastCount());
		// queried is static, so this covers every DownloadManager cursor opened so far, including
		// those of earlier tests in this JVM.
		assertTrue(DownloadCursors.queried.stream().allMatch(Cursor::isClosed));
	}

	@Test
	public void removeVideoDeletesThoseVideosAndKeepsTheOthers() throws Exception {
		Page page = new Page();
		temp().mkdirs();
		for (String name : new String[] { "a", "b", "c" }) {
			new File(temp(), name).createNewFile();
		}
		completed(page, "[{\"id\":\"1\",\"name\":\"a\"},{\"id\":\"2\",\"name\":\"b\"},{\"id\":\"3\",\"name\":\"c\"}]");
		// Ids are comma-separated; each one's file, named by its completed entry, is deleted and
		// the entry dropped, while b stays in both places.
		page.call("removeVideo", "1,3");
		assertFalse(new File(temp(), "a").exists());
		assertTrue(new File(temp(), "b").exists());
		assertFalse(new File(temp(), "c").exists());
		assertEquals("[{\"id\":\"2\",\"name\":\"b\"}]", page.call("getDownloadCompletedList"));
	}

	@Test
	public void playVideoStreamsTheUrlReportsTheHistoryAndClosesAtTheEnd() throws Exception {
		PlayVideoActivity player = play(new Page());
		VideoView video = player.findViewById(R.id.VideoPlay);
		// With no completed download for nid 7, the player gets a stream URI on the video host
		// rather than a file path.
		assertEquals("http://s1.media.example/video/7.mp4", shadowOf(video).getVideoURIString());
		// The site's answer, which repeats uid, tid and nid, is logged under the JSONP tag;
		// Page.waitFor polls for it, idling the main looper between tries, for up to ten seconds.
		Page.waitFor(() -> ShadowLog.getLogsForTag("JSONP").stream()
				.anyMatch(log -> log.msg.equals("{\"uid\":\"5\",\"tid\":\"6\",\"nid\":\"7\"}")));

		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
	}

	@Test
	public void playVideoPlaysTheDownloadedFileOfTheLastItemsNid() throws Exception {
		Page page = new Page();
		// nid 7 in the last item of play_video's arguments picks the completed entry with id 7, so
		// its file seven is played.
		completed(page, "[{\"id\":\"6\",\"name\":\"six\"},{\"id\":\"7\",\"name\":\"seven\"}]");
		VideoView video = play(page).findViewById(R.id.VideoPlay);
		assertEquals(new File(temp(), "seven").getPath(), shadowOf(video).getVideoPath());
	}

	private static File temp() {
		return new File(Environment.getExternalStorageDirectory(), "Taokewang/Temp");
	}

	/** One download_video call, which runs on while the next one starts. */
	private static void download(Page page, boolean g3, String id) throws Exception {
		// Page.exec gives null when nothing reached the page's callbacks at once, so the plugin
		// answers the page later, if at all.
		assertNull(page.exec("DownloadVideoPlugin", "download_video",
				"[{\"g3\":" + g3 + ",\"url2\":\"video/" + id + ".flv\",\"subject_id\":\"" + id + "\",\"name\":\"lesson " + id + "\"}]"));
	}

	private static void queued(Page page, int entries) throws Exception {
		Page.waitFor(() -> new JSONArray((String) page.call("getDownloadinglist")).length() == entries);
	}

	private static void completes(Page page, long downid) {
		page.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downid));
		Page.idle();
	}

	private static void completed(Page page, String list) {
		// commit writes synchronously, so the plugin reads this list at once.
		page.activity.getSharedPreferences("download", Context.MODE_PRIVATE).edit()
				.putString(DownloadVideoPlugin.DOWNLOAD_COMPLETE, list).commit();
	}

	private static PlayVideoActivity play(Page page) throws Exception {
		assertNull(page.exec("PlayVideoActivityPlugin", "play_video",
				"[{\"url2\":\"video/7.flv\"},{\"url2\":\"video/8.flv\"},{\"uid\":\"5\",\"tid\":\"6\",\"nid\":\"7\"}]"));
		Intent started = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(PlayVideoActivity.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the started intent, so the player is built here from it and
		// taken through setup.
		return Robolectric.buildActivity(PlayVideoActivity.class, started).setup().get();
	}
}
