/*
 * Tests the app's netdisk download feature on Robolectric. Tasks are built from the server's buy
 * and detail answers, stored through UploadDbManager and shown in the two lists of HomeActivity's
 * Download tab. They get a link through the share page and login WebViews, are fetched by
 * DownloadManager in slices and are joined by SliceMergeService. Tests click through the UI and
 * hand activity results back with receiveResult, poll with waitFor, and run queued merge intents
 * on this thread through mergeAll. Private members are reached by reflection. Task states seen
 * here are 1 while a manager runs, 2 stopped and 3 merged.
 */
package com.talretec.oldandroid;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import com.sun.net.httpserver.HttpServer;
import com.talretec.oldandroid.activity.BaiduLoginActivity;
import com.talretec.oldandroid.activity.BaiduWebViewActivity;
import com.talretec.oldandroid.activity.HomeActivity;
import com.talretec.oldandroid.activity.VideoActivity;
import com.talretec.oldandroid.cache2.DownloadStorage;
import com.talretec.oldandroid.common.LinkUtils;
import com.talretec.oldandroid.db.DownloadTask;
import com.talretec.oldandroid.download.DownloadManager;
import com.talretec.oldandroid.download.DownloadSlice;
import com.talretec.oldandroid.download.SliceMergeService;
import com.talretec.oldandroid.download.SliceState;
import com.talretec.oldandroid.event.Download2ProgresssEvent;
import com.talretec.oldandroid.photo.UploadDbManager;
import com.talretec.oldandroid.prefs.LinkConfig;
import com.talretec.oldandroid.provider.AppProvider;
import com.talretec.standin.StandInServer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends AppTest {
	/**
	 * Product id of the video most tests download; the merge test cuts its served bytes at SLICE +
	 * 1, so they run past slice 0.
	 */
	private static final int FREE = StandInServer.FREE_PID;
	/**
	 * Slice size in bytes, 2 × 1024 × 1024. Ranges are inclusive, so slice 0 covers offsets 0 to
	 * SLICE (SLICE + 1 bytes) and slice k > 0 starts at k × SLICE + 1.
	 */
	private static final int SLICE = 2097152;
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Follows a stored task with no download url from its list row through the share page and the
	 * netdisk login, until its url is filled in and the manager starts it.
	 */
	@Test
	public void listedTaskGetsItsLinkThroughTheNetdiskLoginAndStartsDownloading() throws Exception {
		loginAs(StandInServer.USER);
		UploadDbManager db = UploadDbManager.getInstance(app);
		long id = db.insertDownloadTask(boughtTask(FREE));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Waits until the link configuration holds the server's netdisk login url, which the login
		// activity is expected to load below.
		waitFor(() -> server.netdiskLoginUrl().equals(LinkConfig.getInstance().getLoginUrl()));
		((RadioGroup) home.findViewById(R.id.tab_container)).check(R.id.download);
		ListView downloading = list(home, 0);
		waitFor(() -> downloading.getChildCount() == 1);
		assertTrue(texts(downloading).contains("sample1.mp4"));
		// A task with no download url yet shows the secure icon, and clicking it asks for a link
		// instead of starting a download.
		assertEquals(R.mipmap.holo_dark_ic_action_secure, stateIcon(downloading));

		downloading.performItemClick(downloading.getChildAt(0), 0, id);
		// The click opens the share page activity with the task's share link as its url extra.
		Intent toLink = shadowOf(home).getNextStartedActivity();
		assertEquals(server.shareLink(FREE), toLink.getStringExtra("url"));
		BaiduWebViewActivity web = Robolectric.buildActivity(BaiduWebViewActivity.class, toLink).setup().get();
		// With no login cookie yet, the share page activity sends the user to the login activity
		// first.
		Intent toLogin = shadowOf(web).getNextStartedActivity();
		assertEquals(BaiduLoginActivity.class.getName(), toLogin.getComponent().getClassName());

		BaiduLoginActivity login = Robolectric.buildActivity(BaiduLoginActivity.class, toLogin).setup().get();
		WebView loginPage = login.findViewById(R.id.webview);
		assertEquals(server.netdiskLoginUrl(), shadowOf(loginPage).getLastLoadedUrl());
		// what the login page's Set-Cookie leaves in the WebView, then the page's next request
		CookieManager.getInstance().setCookie(server.netdiskLoginUrl(), "BDUSS=" + server.netdiskLogin());
		shadowOf(loginPage).getWebViewClient().shouldInterceptRequest(loginPage, server.netdiskLoginUrl());
		// Once the intercepted request carries the cookie, the login activity finishes, and its
		// result code is handed back to the share activity by hand.
		waitFor(login::isFinishing);
		shadowOf(web).receiveResult(toLogin, shadowOf(login).getResultCode(), null);

		WebView sharePage = web.findViewById(R.id.webview);
		assertEquals(server.shareLink(FREE), shadowOf(sharePage).getLastLoadedUrl());
		// the page's autolink script clicks its download button, whose request the client catches
		shadowOf(sharePage).getWebViewClient().shouldInterceptRequest(sharePage, buttonLink(server.shareLink(FREE)));
		// Catching the button's link finishes the share activity, and home gets its result so it
		// can store the link.
		assertTrue(web.isFinishing());
		shadowOf(home).receiveResult(toLink, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		String secure = "https" + buttonLink(server.shareLink(FREE)).substring(4);
		shadowOf(sharePage).getWebViewClient().shouldInterceptRequest(sharePage, secure);
		assertEquals(secure, shadowOf(web).getResultIntent().getStringExtra("download_link"));

		// The stored url sits under the server's netdisk/file/ path and the task runs (state 1),
		// so its icon turns to pause.
		DownloadTask task = db.getDownloadTask(id);
		assertTrue(task.getDownload_url().startsWith(server.websiteUrl() + "netdisk/file/"));
		assertEquals(1, (int) task.getState());
		waitFor(() -> stateIcon(downloading) == R.mipmap.holo_dark_ic_action_pause);
	}

	/**
	 * Runs one task through start, stop, restart, merge, play and delete, then checks a
	 * single-slice video and a task whose size is unknown.
	 */
	@Test
	public void slicedDownloadStopsResumesMergesPlaysAndIsDeleted() throws Exception {
		loginAs(StandInServer.USER);
		// The login cookie is set up front, so the stored file link is fetched without going
		// through the login screen.
		CookieManager.getInstance().setCookie(server.websiteUrl(), "BDUSS=" + server.netdiskLogin());
		UploadDbManager db = UploadDbManager.getInstance(app);
		DownloadTask task = boughtTask(FREE);
		task.setDownload_url(server.fileLink(FREE));
		long id = db.insertDownloadTask(task);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((RadioGroup) home.findViewById(R.id.tab_container)).check(R.id.download);
		ListView downloading = list(home, 0);
		// Stored in state 2 with a url, the row shows the play icon.
		waitFor(() -> stateIcon(downloading) == R.mipmap.holo_dark_ic_action_play);

		downloading.performItemClick(downloading.getChildAt(0), 0, id);
		// A click on a stopped task sets state 1 and registers its manager on the EventBus; the
		// next click sets 2 and unregisters it.
		assertEquals(1, (int) db.getDownloadTask(id).getState());
		DownloadManager manager = DownloadManager.getOrCreate(task);
		assertTrue(EventBus.getDefault().isRegistered(manager));
		waitFor(() -> stateIcon(downloading) == R.mipmap.holo_dark_ic_action_pause);
		downloading.performItemClick(downloading.getChildAt(0), 0, id);
		assertEquals(2, (int) db.getDownloadTask(id).getState());
		assertFalse(EventBus.getDefault().isRegistered(manager));
		waitFor(() -> stateIcon(downloading) == R.mipmap.holo_dark_ic_action_play);
		downloading.performItemClick(downloading.getChildAt(0), 0, id);
		// mergeAll runs first on each poll, so merge intents queued by finished slices are handled
		// before the state is read.
		waitFor(() -> mergeAll() && db.getDownloadTask(id).getState() == 3);

		File video = new File(DownloadStorage.getInstance().getDownloadDir(), db.getDownloadTask(id).getFilename());
		assertEquals("sample1.mp4", video.getName());
		// The merged file matches the server's plain video bytes, and the temp file is gone.
		assertArrayEquals(server.plainVideo(FREE), Files.readAllBytes(video.toPath()));
		assertFalse(DownloadStorage.getInstance().getTempFile(task).exists());
		ListView downloaded = list(home, 1);
		// The finished task leaves the downloading list and shows up in the downloaded one.
		waitFor(() -> downloaded.getChildCount() == 1 && downloading.getChildCount() == 0);
		assertTrue(texts(downloaded).contains(video.getName()));

		downloaded.getChildAt(0).findViewById(R.id.btn_play).performClick();
		Intent play = shadowOf(home).getNextStartedActivity();
		VideoActivity player = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
		ShadowVideoView view = Shadow.extract(player.findViewById(R.id.videoview));
		// The play button starts VideoActivity on the merged file's absolute path.
		assertEquals(video.getAbsolutePath(), view.getVideoPath());

		downloaded.getChildAt(0).findViewById(R.id.btn_remove).performClick();
		// Item 0 of the remove dialog deletes both the record and the video file.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		waitFor(() -> downloaded.getChildCount() == 0);
		assertNull(db.getDownloadTask(id));
		assertFalse(video.exists());

		// a video under one slice is fetched whole as slice 0
		DownloadTask small = boughtTask(StandInServer.SMALL_PID);
		small.setDownload_url(server.fileLink(StandInServer.SMALL_PID));
		long smallId = db.insertDownloadTask(small);
		// The new task takes row 0 of the now empty downloading list.
		waitFor(() -> stateIcon(downloading) == R.mipmap.holo_dark_ic_action_play);
		downloading.performItemClick(downloading.getChildAt(0), 0, smallId);
		waitFor(() -> mergeAll() && db.getDownloadTask(smallId).getState() == 3);
		assertEquals("sample7.mp4", db.getDownloadTask(smallId).getFilename());
		File smallVideo = new File(DownloadStorage.getInstance().getDownloadDir(), "sample7.mp4");
		assertArrayEquals(server.plainVideo(StandInServer.SMALL_PID), Files.readAllBytes(smallVideo.toPath()));

		// a task whose size is not known yet shows its progress, also once its record is no longer cached
		long unsizedId = db.insertDownloadTask(new DownloadTask(null, "http://disk/s/u", "", "u.mp4", "", "", 0L, 2));
		waitFor(() -> texts(downloading).contains("u.mp4"));
		// One byte in the temp file, against a stored total size of 0.
		Files.write(DownloadStorage.getInstance().getTempFile(db.getDownloadTask(unsizedId)).toPath(), new byte[]{1});
		System.gc();
		EventBus.getDefault().post(new Download2ProgresssEvent(unsizedId));
		// The bar is read right after the post, so the list must update it before post returns.
		// With the size unknown it shows 100.
		assertEquals(100, ((ProgressBar) downloading.getChildAt(0).findViewById(R.id.progressBar)).getProgress());
	}

	/**
	 * Two starts and a stop on a task whose link points at port 1 of the loopback address must
	 * leave no slice threads once the stall check has run.
	 */
	@Test
	public void aTaskStartedTwiceAndStoppedStartsNoMoreSlices() throws Exception {
		DownloadTask task = new DownloadTask(9L, "http://disk/s/9", "http://127.0.0.1:1/f", "a.mp4", "", "", 2L * SLICE, 1);
		DownloadManager manager = DownloadManager.getOrCreate(task);
		manager.start();
		manager.start();
		manager.stop();
		// past the stall check's first run
		Thread.sleep(6000);
		waitFor(() -> true);
		// channels holds the slice threads (the expiry test casts its values to Thread), and it
		// must be empty here.
		assertTrue(((Map<?, ?>) field(DownloadManager.class, "channels", manager)).isEmpty());
	}

	/**
	 * A served Content-Disposition name without an extension replaces the task's filename as it
	 * is, with no .mp4 added.
	 */
	@Test
	public void aServedNameWithoutExtensionIsKeptWhole() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the link.
		HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		host.createContext("/", ex -> {
			ex.getResponseHeaders().set("Content-Disposition", "attachment;filename=\"clip\"");
			// Every request gets a 206 answer with 600 zero bytes, the task's whole size, so one
			// slice covers it.
			ex.sendResponseHeaders(206, 600);
			ex.getResponseBody().write(new byte[600]);
			ex.close();
		});
		host.start();
		UploadDbManager db = UploadDbManager.getInstance(app);
		String link = "http://127.0.0.1:" + host.getAddress().getPort() + "/f";
		DownloadTask task = new DownloadTask(null, "http://disk/s/c", link, "c.mp4", "0".repeat(64), "", 600L, 1);
		long id = db.insertDownloadTask(task);
		DownloadManager.getOrCreate(task).start();
		waitFor(() -> mergeAll() && db.getDownloadTask(id).getState() == 3);
		assertEquals("clip", db.getDownloadTask(id).getFilename());
		host.stop(0);
	}

	/**
	 * An expired file link stops the task and empties its url. A login cookie the netdisk rejects
	 * also clears the WebView cookies, so the next link fetch goes through login.
	 */
	@Test
	public void linkErrorsStopTheTaskClearItsUrlAndAMissingLoginClearsTheCookies() throws Exception {
		loginAs(StandInServer.USER);
		UploadDbManager db = UploadDbManager.getInstance(app);
		DownloadTask task = boughtTask(FREE);
		task.setDownload_url(server.fileLink(FREE));
		long id = db.insertDownloadTask(task);
		CookieManager.getInstance().setCookie(server.websiteUrl(), "BDUSS=" + server.netdiskLogin());
		// From here the server treats the file links it hands out as expired.
		server.expireFileLinks();
		DownloadManager manager = DownloadManager.getOrCreate(task);
		manager.start();
		// every slice's thread meets the expired link (one still running would empty the url set below)
		List<?> threads = new ArrayList<>(((Map<?, ?>) field(DownloadManager.class, "channels", manager)).values());
		// Waits until every copied thread has ended and the latest toast is the expired-link
		// message.
		waitFor(() -> threads.stream().noneMatch(t -> ((Thread) t).isAlive())
				&& "下载链接已失效，点击重新获取".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", db.getDownloadTask(id).getDownload_url());
		assertFalse(EventBus.getDefault().isRegistered(manager));
		// Only the file link is dropped; the share link stays valid for fetching a new one.
		assertTrue(LinkUtils.isValidLink(server.shareLink(FREE)));

		// a login cookie the netdisk does not know answers 31045
		CookieManager.getInstance().setCookie(server.websiteUrl(), "BDUSS=" + server.netdiskLogin() + "0");
		// Puts a url back so the second start reaches the server with the bad cookie.
		task.setDownload_url(server.fileLink(FREE));
		db.updateDownloadTask(task);
		manager.start();
		// A null cookie for the share link means the cookies of its site were removed.
		waitFor(() -> CookieManager.getInstance().getCookie(server.shareLink(FREE)) == null);
		assertEquals("", db.getDownloadTask(id).getDownload_url());
		Intent toLink = new Intent(app, BaiduWebViewActivity.class).putExtra("url", server.shareLink(FREE));
		BaiduWebViewActivity web = Robolectric.buildActivity(BaiduWebViewActivity.class, toLink).setup().get();
		// Without the cookie, the share page again asks for login first.
		assertEquals(BaiduLoginActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Slice 1 alone is not merged. Once slice 0 arrives, both are joined, the head bytes
	 * SliceState counts are dropped and the task directory is removed.
	 */
	@Test
	public void mergeWaitsForSliceZeroAndDropsItsPaddedHead() throws Exception {
		loginAs(StandInServer.USER);
		UploadDbManager db = UploadDbManager.getInstance(app);
		DownloadTask task = boughtTask(FREE);
		long id = db.insertDownloadTask(task);
		String login = "BDUSS=" + server.netdiskLogin();
		// The whole served file, fetched with the login cookie, to be split by hand as the slice
		// threads would split it.
		byte[] served = fetch(server.fileLink(FREE), login, null);
		File dir = DownloadStorage.getInstance().getTaskDir(task);
		// Slice 1 gets bytes SLICE + 1 to the end, matching its range start.
		Files.write(new File(dir, "1").toPath(), Arrays.copyOfRange(served, SLICE + 1, served.length));
		SliceMergeService.startMerge(new DownloadSlice(1, 2), task);
		mergeAll();
		// -1 means nothing was merged, and slice 1's file is kept for later.
		assertEquals(-1, new SliceState(task).getFinishedSliceIndex());
		assertTrue(new File(dir, "1").exists());

		// Slice 0 is offsets 0 to SLICE inclusive, which is SLICE + 1 bytes.
		Files.write(new File(dir, "0").toPath(), Arrays.copyOf(served, SLICE + 1));
		SliceMergeService.startMerge(new DownloadSlice(0, 2), task);
		mergeAll();
		// The dropped head is one byte more than the first served byte's value, e.g. a first byte
		// of 3 gives a 4-byte head that never reaches the video.
		assertEquals(served[0] + 1, new SliceState(task).getHeadInvalidSize());
		assertEquals(3, (int) db.getDownloadTask(id).getState());
		File video = new File(DownloadStorage.getInstance().getDownloadDir(), db.getDownloadTask(id).getFilename());
		// What remains after the head equals the plain video.
		assertArrayEquals(server.plainVideo(FREE), Files.readAllBytes(video.toPath()));
		assertFalse(dir.exists());
	}

	/**
	 * createSlice hands out the next slice that has no file in the task dir, and null once none is
	 * left. While the temp file holds data, slices up to the finished index are skipped.
	 */
	@Test
	public void slicePlanCutsTwoMegabyteRangesTheLastToTheEndAndSkipsDoneSlices() throws Exception {
		DownloadTask task = new DownloadTask(7L, "http://disk/s/7", "", "a.mp4", "", "", 3L * SLICE + 5000, 2);
		DownloadManager manager = DownloadManager.getOrCreate(task);
		Method plan = DownloadManager.class.getDeclaredMethod("createSlice", int.class);
		plan.setAccessible(true);
		File dir = DownloadStorage.getInstance().getTaskDir(task);
		// For 3 × SLICE + 5000 bytes the count is 3, not 4. The last range runs from 2 × SLICE + 1
		// to the end, marked -1, so the 5000 bytes past three full slices need no fourth slice.
		long[][] ranges = {{0, SLICE}, {SLICE + 1, 2 * SLICE}, {2 * SLICE + 1, -1}};
		for (int i = 0; i < 3; i++) {
			DownloadSlice slice = (DownloadSlice) plan.invoke(manager, 0);
			assertEquals(i, slice.getSliceId());
			assertEquals(3, slice.getSliceCount());
			assertArrayEquals(ranges[i], new long[]{slice.getStartOffset(), slice.getEndOffset()});
			// Writing the slice's file marks it taken, so the next call returns the following
			// slice.
			Files.write(new File(dir, String.valueOf(i)).toPath(), new byte[]{1});
		}
		// With all three files present, nothing is left to plan.
		assertNull(plan.invoke(manager, 0));

		// slices merged already are not fetched again
		for (int i = 0; i < 3; i++) {
			new File(dir, String.valueOf(i)).delete();
		}
		// Finished index 1 counts only while the temp file holds data, so one byte is written as
		// well.
		new SliceState(task).setFinishedSliceIndex(1);
		Files.write(DownloadStorage.getInstance().getTempFile(task).toPath(), new byte[]{1});
		assertEquals(2, ((DownloadSlice) plan.invoke(manager, 0)).getSliceId());
	}

	/**
	 * Merge progress read back from SliceState counts only when the task's temp file has data,
	 * though the setters report success before that.
	 */
	@Test
	public void sliceStateKeepsMergeProgressOnlyWhileTheTempFileHoldsData() throws Exception {
		DownloadTask task = new DownloadTask(3L, "http://disk/s/3", "", "a.mp4", "", "", 1L, 2);
		SliceState state = new SliceState(task);
		// Defaults are -1 for no slice merged and 0 head bytes.
		assertEquals(-1, state.getFinishedSliceIndex());
		assertEquals(0, state.getHeadInvalidSize());
		assertTrue(state.setFinishedSliceIndex(1));
		assertTrue(state.setHeadInvalidSize(5));
		// With no temp file, the stored index reads back as -1.
		assertEquals(-1, state.getFinishedSliceIndex());
		Files.write(DownloadStorage.getInstance().getTempFile(task).toPath(), new byte[]{1});
		// New instances read the saved values, so the values outlive the object that set them.
		assertEquals(1, new SliceState(task).getFinishedSliceIndex());
		assertEquals(5, new SliceState(task).getHeadInvalidSize());
	}

	/**
	 * Inserts, state changes and a delete move tasks between the provider's downloading and
	 * downloaded lists.
	 */
	@Test
	public void downloadTasksMoveBetweenTheProviderListsByState() {
		UploadDbManager db = UploadDbManager.getInstance(app);
		long first = db.insertDownloadTask(new DownloadTask(null, "http://disk/s/a", "", "a.mp4", "", "", 1L, 2));
		long second = db.insertDownloadTask(new DownloadTask(null, "http://disk/s/b", "", "b.mp4", "", "", 1L, 2));
		assertEquals("http://disk/s/b", db.getDownloadTask(second).getShare_link());
		assertTrue(db.hasShareLink("http://disk/s/a"));
		assertFalse(db.hasShareLink("http://disk/s/c"));
		// Ids come newest first because of the _id DESC sort; both state-2 tasks are downloading.
		assertEquals(Arrays.asList(second, first), listed("downloading"));
		assertEquals(Arrays.asList(), listed("downloaded"));

		db.updateDownloadState(first, 1);
		// Only the state-1 task counts as active, while the other task is in state 2.
		assertEquals(1, db.queryActiveDownloadTasks().size());
		db.updateDownloadState(first, 3);
		assertEquals(0, db.queryActiveDownloadTasks().size());
		assertEquals(Arrays.asList(second), listed("downloading"));
		// State 3 moves a task into the downloaded list.
		assertEquals(Arrays.asList(first), listed("downloaded"));

		db.deleteDownloadTask(db.getDownloadTask(first));
		assertNull(db.getDownloadTask(first));
		assertEquals(Arrays.asList(), listed("downloaded"));
	}

	/**
	 * Ids from the provider's named download list, newest first. The cursor's notification uri
	 * must equal the query uri.
	 */
	private List<Long> listed(String name) {
		Uri uri = AppProvider.DownloadsUri.buildUri(name);
		List<Long> ids = new ArrayList<>();
		try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, "_id DESC")) {
			assertEquals(uri, cursor.getNotificationUri());
			while (cursor.moveToNext()) {
				ids.add(cursor.getLong(cursor.getColumnIndex("_id")));
			}
		}
		return ids;
	}

	/** A DownloadTask as the product detail screen stores it, with the secret key the server's buy returns. */
	private DownloadTask boughtTask(int pid) {
		JSONObject bought = api("product/buy?pid=" + pid, null);
		JSONObject detail = api("product/detail?pid=" + pid, null);
		DownloadTask task = new DownloadTask();
		task.setShare_link(detail.optString("baidu_link"));
		task.setSecret_key(bought.optString("secret_key"));
		task.setTotal_size(detail.optLong("filesize"));
		task.setFilename(detail.optString("filename"));
		// State 2 with no download url, as the detail screen leaves it.
		task.setState(2);
		return task;
	}

	/** The file link behind the share page's download button. */
	private static String buttonLink(String shareLink) {
		// The share page is fetched with the cookie the WebView holds for it, and the first
		// g-button href is taken.
		String page = new String(fetch(shareLink, CookieManager.getInstance().getCookie(shareLink), null), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("class=\"g-button\" href=\"([^\"]+)\"").matcher(page);
		assertTrue(m.find());
		return m.group(1);
	}

	/** The list of the Download tab's page (0 downloading, 1 downloaded). */
	private static ListView list(HomeActivity home, int page) throws Exception {
		Fragment tab = (Fragment) field(HomeActivity.class, "downloadFragment", home);
		// The tag FragmentPagerAdapter gives its page fragments, built from the pager id and the
		// page index.
		String tag = "android:switcher:" + R.id.pager_download + ":" + page;
		// Waits until the tab and its page fragment are attached.
		waitFor(() -> tab.isAdded() && tab.getChildFragmentManager().findFragmentByTag(tag) != null);
		return tab.getChildFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.listview);
	}

	private static int stateIcon(ListView list) {
		// Returning 0 for an empty list lets pollers wait for the first row.
		if (list.getChildCount() == 0) {
			return 0;
		}
		// Resource id that the first row's state button drawable was loaded from.
		return shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.btn_state)).getDrawable()).getCreatedFromResId();
	}

	/** Runs the merge intents started so far, in order, as the IntentService's worker would; always true. */
	private boolean mergeAll() {
		try {
			Method handle = SliceMergeService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			Intent intent;
			// Each started service intent is taken off Robolectric's queue; intents for other
			// services are dropped without running.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (intent.getComponent().getClassName().equals(SliceMergeService.class.getName())) {
					// A fresh service instance for each intent, called directly on this thread.
					handle.invoke(Robolectric.buildService(SliceMergeService.class, intent).create().get(), intent);
				}
			}
			// Always true, so it can lead a waitFor condition joined with &&.
			return true;
		} catch (Exception e) {
			// Reflection errors become unchecked, so the call fits inside a lambda.
			throw new IllegalStateException(e);
		}
	}
}
