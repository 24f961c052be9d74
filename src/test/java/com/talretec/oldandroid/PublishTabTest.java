/*
 * Tests the publish tab from choosing a video to publishing it. The home screen turns a video
 * chosen in VideoFinderActivity into an encrypted UploadTask stored through UploadDbManager.
 * EditVideoDetailActivity edits that task and sends it to the server, after which the local task,
 * captures, tags and work directory are removed. pickThroughFileBrowser is the shared path: it
 * logs in as ADMIN, opens the tab, clicks the first row to request the finder, picks the file by
 * name and hands the finder's result back to home.
 */
package com.talretec.oldandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talretec.oldandroid.activity.EditVideoDetailActivity;
import com.talretec.oldandroid.activity.EditTagActivity;
import com.talretec.oldandroid.activity.HomeActivity;
import com.talretec.oldandroid.activity.VideoActivity;
import com.talretec.oldandroid.activity.VideoFinderActivity;
import com.talretec.oldandroid.api.Limits;
import com.talretec.oldandroid.cache2.DownloadStorage;
import com.talretec.oldandroid.db.UploadCapture;
import com.talretec.oldandroid.db.UploadTag;
import com.talretec.oldandroid.db.UploadTask;
import com.talretec.oldandroid.fragment.VideoBucketFragment;
import com.talretec.oldandroid.photo.TeaCrypto;
import com.talretec.oldandroid.photo.UploadDbManager;
import com.talretec.oldandroid.ui.LoadingDialog;
import com.talretec.oldandroid.util.ByteStringCodec;
import com.talretec.oldandroid.util.FileHasher;
import com.talretec.oldandroid.util.FileUtils;
import com.talretec.oldandroid.util.KeyProvider;
import com.talretec.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PublishTabTest extends AppTest {
	/**
	 * Replaced by each openPublishTab call. Helpers and assertions read the current tab's list
	 * through it.
	 */
	private HomeActivity home;

	@Test
	public void pickedVideoIsEncryptedStoredAndOpenedForEditing() throws Exception {
		// The odd length gives this video its own random seed, and so its own contents and hash.
		byte[] video = randomBytes(100_003);
		File file = writeFile("clip.mp4", video);
		Intent edit = pickThroughFileBrowser(file, null);
		assertEquals(EditVideoDetailActivity.class.getName(), edit.getComponent().getClassName());

		List<UploadTask> tasks = db().getAllUploadTasks();
		assertEquals(1, tasks.size());
		UploadTask task = tasks.get(0);
		// The edit screen's intent names the new task by its database id.
		assertEquals(task.getId().longValue(), edit.getLongExtra("task_id", 0));
		assertEquals(file.getAbsolutePath(), task.getFilepath());
		assertEquals(FileHasher.hash(file), task.getFile_hash());
		assertEquals("mp4", task.getVideo_suffix());
		// The key is stored as an encoded string. Decoding it and decrypting the encrypted copy
		// must give the original bytes.
		TeaCrypto crypto = new TeaCrypto(ByteStringCodec.decode(task.getEncrypt_key()), Limits.TEA_ROUNDS);
		File plain = crypto.decryptFile(new File(task.getEncrypt_path()), RuntimeEnvironment.getApplication().getCacheDir());
		assertArrayEquals(video, FileUtils.readBytes(plain));
		// The tab lists the new task under the video's file name.
		waitFor(() -> texts(home).contains("clip.mp4"));
	}

	@Test
	public void videoOfAPublishedProductIsRefused() {
		// The bytes of an already published product's video hash the same as that product. The
		// pick is therefore refused with the server's message, and no task is stored.
		File file = writeFile("dup.mp4", server.plainVideo(StandInServer.FREE_PID));
		pickThroughFileBrowser(file, "很抱歉,服务器已存在相同或类似资源,无法发布,请发布其它原创资源");
		assertTrue(db().getAllUploadTasks().isEmpty());
	}

	@Test
	public void videoLargerThanTheFreeSpaceIsNotEncrypted() throws Exception {
		long mb = 1024 * 1024;
		// The check is made against the free space of the publish directory.
		long free = DownloadStorage.getInstance().getPublishDir().getFreeSpace();
		// a sparse file well past the free space: twice it and a GB more
		long blocks = 2 * free / mb + 1024;
		File file = new File(Environment.getExternalStorageDirectory(), "huge.mp4");
		try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
			// The file is 3024 MB plus one byte. setLength leaves the file pointer at 0, so the 64
			// bytes written next land at the start and do not change the length.
			sparse.setLength(blocks * mb + 1);
			sparse.write(randomBytes(64));
		}
		// the size plus 5 MB, rounded up to whole MB
		pickThroughFileBrowser(file, "存储空间不足,需要" + (blocks + 6) + "M可用空间");
		// No task was stored, so the encryption step never ran.
		assertTrue(db().getAllUploadTasks().isEmpty());
	}

	@Test
	public void fileBrowserWalksFoldersAndNeedsAChoice() {
		// The video sits in a subfolder, so the browser must open that folder to reach it, while
		// top.mp4 fills the top folder's grid.
		File file = writeFile("DCIM/walk.mp4", randomBytes(10));
		writeFile("top.mp4", randomBytes(10));
		VideoFinderActivity finder = Robolectric.buildActivity(VideoFinderActivity.class).setup().get();
		ListView dirs = finder.findViewById(R.id.list_sub_dirs);
		GridView grid = finder.findViewById(R.id.gv_pics);
		View ok = finder.findViewById(R.id.action_ok);
		// At the top folder, clicking row 0 of the folder list only shows a toast.
		dirs.performItemClick(null, 0, 0);
		assertEquals("已经在最上层目录", ShadowToast.getTextOfLatestToast());
		// This choice is made before changing folder. The later OK press shows that entering DCIM
		// drops it.
		grid.performItemClick(null, 0, 0);
		dirs.performItemClick(null, positionOf(dirs, "DCIM"), 0);
		assertEquals(file.getParent(), ((TextView) finder.findViewById(R.id.current_path)).getText().toString());
		assertEquals("walk.mp4", grid.getItemAtPosition(0));
		ok.performClick();
		assertEquals("您未选择任何视频", ShadowToast.getTextOfLatestToast());
		// OK with nothing chosen keeps the finder open.
		assertFalse(finder.isFinishing());
		grid.performItemClick(null, 0, 0);
		ok.performClick();
		// The chosen file's absolute path comes back in the "video_path" extra.
		assertEquals(file.getAbsolutePath(), shadowOf(finder).getResultIntent().getStringExtra("video_path"));
	}

	@Test
	public void videoLibraryReturnsThePickedVideo() {
		// Inserts a media store row with only a display name. The DATA column read back gives the
		// path where the video file is then written.
		ContentValues row = new ContentValues();
		row.put(MediaStore.Video.Media.DISPLAY_NAME, "lib.mp4");
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Cursor stored = resolver.query(resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row),
				new String[] {MediaStore.Video.Media.DATA}, null, null, null);
		stored.moveToFirst();
		File video = new File(stored.getString(0));
		stored.close();
		video.getParentFile().mkdirs();
		FileUtils.writeBytes(randomBytes(4096), video);
		// listed even while the media store makes no thumbnail for it
		VideoFinderActivity bare = Robolectric.buildActivity(VideoFinderActivity.class).setup().get();
		bare.findViewById(R.id.tab2).performClick();
		GridView bareGrid = bare.findViewById(R.id.gv_content);
		// The first finder lists the video while no thumbnail exists. A stub thumbnail is set only
		// after that check, for the second finder.
		waitFor(() -> bareGrid.getVisibility() == View.VISIBLE && bareGrid.getCount() == 1);
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

		VideoFinderActivity finder = Robolectric.buildActivity(VideoFinderActivity.class).setup().get();
		finder.findViewById(R.id.tab2).performClick();
		GridView grid = finder.findViewById(R.id.gv_content);
		waitFor(() -> grid.getCount() == 1);
		grid.performItemClick(null, 0, 0);
		// The OK button for this tab lives in the VideoBucketFragment's view, so it is found
		// through the fragment manager.
		for (Fragment page : finder.getFragmentManager().getFragments()) {
			if (page instanceof VideoBucketFragment) {
				page.getView().findViewById(R.id.action_ok).performClick();
			}
		}
		assertEquals(Activity.RESULT_OK, shadowOf(finder).getResultCode());
		assertEquals(video.getAbsolutePath(), shadowOf(finder).getResultIntent().getStringExtra("video_path"));
	}

	@Test
	public void editedTaskIsPublishedIntoItsCategoryAndRemoved() throws Exception {
		Intent edit = pickThroughFileBrowser(writeFile("show.mp4", randomBytes(50_000)), null);
		long taskId = edit.getLongExtra("task_id", 0);
		UploadTask task = db().getUploadTask(taskId);
		ActivityController<EditVideoDetailActivity> left = Robolectric.buildActivity(EditVideoDetailActivity.class, edit).setup();
		// nanoTime makes the share link differ between runs.
		String link = server.websiteUrl() + "netdisk/s/" + System.nanoTime();
		((EditText) left.get().findViewById(R.id.edit_video_detail_link)).setText(link);
		((Spinner) left.get().findViewById(R.id.edit_video_detail_category)).setSelection(2);
		((EditText) left.get().findViewById(R.id.edit_video_detail_price)).setText("12");
		// Going back finishes the screen. Driving it to destroy before building a new one shows
		// that the values outlive this instance.
		left.get().onBackPressed();
		assertTrue(left.get().isFinishing());
		left.pause().stop().destroy();
		// reopened, the screen shows the link, category and price it was left with
		EditVideoDetailActivity detail = Robolectric.buildActivity(EditVideoDetailActivity.class, edit).setup().get();
		assertEquals(link, ((EditText) detail.findViewById(R.id.edit_video_detail_link)).getText().toString());
		assertEquals(2, ((Spinner) detail.findViewById(R.id.edit_video_detail_category)).getSelectedItemPosition());
		assertEquals("12", ((EditText) detail.findViewById(R.id.edit_video_detail_price)).getText().toString());

		detail.findViewById(R.id.edit_video_detail_add_tag).performClick();
		Intent pickTag = shadowOf(detail).getNextStartedActivity();
		EditTagActivity tagScreen = Robolectric.buildActivity(EditTagActivity.class, pickTag).setup().get();
		((EditText) tagScreen.findViewById(R.id.auto_edit_tag)).setText("自制");
		// The tag screen's done item ends it with a result, which is then handed to the edit
		// screen.
		shadowOf(tagScreen).clickMenuItem(R.id.done);
		shadowOf(detail).receiveResult(pickTag, shadowOf(tagScreen).getResultCode(), shadowOf(tagScreen).getResultIntent());
		TextView hotTag = (TextView) ((ViewGroup) detail.findViewById(R.id.edit_video_detail_hot_tags)).getChildAt(0);
		hotTag.performClick();
		// Picking a hot tag appends it after the typed tag, separated by a space.
		assertEquals("自制 " + hotTag.getText(), ((TextView) detail.findViewById(R.id.edit_video_detail_tags)).getText().toString());

		detail.findViewById(R.id.edit_video_detail_add_capture).performClick();
		Intent play = shadowOf(detail).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(task.getFilepath(), play.getStringExtra("video_path"));
		// The capture screen plays the task's original file and allows at most 10 captures.
		assertEquals(10, play.getIntExtra("max_capture_number", 0));
		// the result as VideoActivity.onBackPressed builds it
		Intent captured = new Intent();
		captured.putExtra("capture_paths", new ArrayList<>(Arrays.asList(writeJpeg(), writeJpeg())));
		captured.putExtra("duration", 95);
		captured.putExtra("video_width", 320);
		captured.putExtra("video_height", 180);
		shadowOf(detail).receiveResult(play, Activity.RESULT_OK, captured);
		List<UploadCapture> captures = db().getUploadCaptures(taskId);
		assertEquals(2, captures.size());
		// Only the first capture is marked as cover, so the cover query returns just that one.
		assertEquals(Arrays.asList(captures.get(0)), db().getCoverCaptures());
		// Two tags are stored: the typed one and the hot tag.
		assertEquals(2, db().getUploadTags(taskId).size());
		// Row 0 of the home list is the pick action, so row 1 is this task. Its cover image must
		// load.
		ImageView cover = ((ListView) home.findViewById(R.id.listview)).getChildAt(1).findViewById(R.id.image);
		waitFor(() -> cover.getDrawable() != null);

		detail.findViewById(R.id.edit_video_detail_publish).performClick();
		waitFor(detail::isFinishing);
		assertEquals(detail.getString(R.string.edit_video_detail_published), ShadowToast.getTextOfLatestToast());
		assertNull(db().getUploadTask(taskId));
		// Publishing removes the task row, its captures and tags, and its work directory.
		assertTrue(db().getUploadCaptures(taskId).isEmpty() && db().getUploadTags(taskId).isEmpty());
		assertFalse(new File(task.getWork_dir()).exists());
		waitFor(() -> !texts(home).contains("show.mp4"));

		// The first entry of category 12's feed is taken as the product just published.
		JSONObject feed = api("feed/category?cid=12&timeline=0", null).getJSONArray("list").getJSONObject(0);
		JSONObject product = api("product/detail?pid=" + feed.getInt("id"), null);
		assertEquals(link, product.getString("baidu_link"));
		assertEquals(task.getEncrypt_key(), product.getString("secret_key"));
		assertEquals(task.getFile_hash(), product.getString("hash"));
		assertEquals(95, product.getInt("duration"));
		assertEquals(12, product.getInt("price"));
		// The tags keep their order, typed first and hot second.
		assertEquals("[\"自制\",\"" + hotTag.getText() + "\"]", names(product.getJSONArray("tags")));
		JSONArray shots = product.getJSONArray("captures");
		assertEquals(2, shots.length());
		// The feed's cover URL is the first capture's URL, and it can be fetched.
		assertEquals(feed.getString("cover"), shots.getJSONObject(0).getString("url"));
		assertTrue(fetch(feed.getString("cover"), null, null).length > 0);
	}

	@Test
	public void wrongInputsShowTheirMessageAndSendNothing() {
		Intent edit = pickThroughFileBrowser(writeFile("bad.mp4", randomBytes(9_000)), null);
		EditVideoDetailActivity detail = Robolectric.buildActivity(EditVideoDetailActivity.class, edit).setup().get();
		EditText link = detail.findViewById(R.id.edit_video_detail_link);
		EditText price = detail.findViewById(R.id.edit_video_detail_price);
		Spinner category = detail.findViewById(R.id.edit_video_detail_category);
		View publish = detail.findViewById(R.id.edit_video_detail_publish);

		// A link of only spaces counts as empty.
		link.setText("  ");
		category.setSelection(1);
		publish.performClick();
		assertEquals("请填写分享链接", ShadowToast.getTextOfLatestToast());
		link.setText(server.shareLink(StandInServer.FREE_PID));
		// Category position 0 counts as no choice.
		category.setSelection(0);
		publish.performClick();
		assertEquals("请选择分类", ShadowToast.getTextOfLatestToast());
		category.setSelection(1);
		// Prices above 50, below 0 or not a number all get the same message. The toast is reset so
		// each one must appear anew.
		for (String wrong : new String[] {"51", "-1", "abc"}) {
			ShadowToast.reset();
			price.setText(wrong);
			publish.performClick();
			assertEquals("价格需在0到50之间", ShadowToast.getTextOfLatestToast());
		}
		// 50 passes the range check, so the next check, the capture count, reports instead.
		price.setText("50");
		publish.performClick();
		assertEquals("至少需要1张截图", ShadowToast.getTextOfLatestToast());

		// Running all queued main-thread work first ensures that no loading dialog or finish was
		// merely pending. The task also stays stored.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(detail.isFinishing());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof LoadingDialog);
		}
		assertEquals(1, db().getAllUploadTasks().size());
	}

	@Test
	public void storedTasksAreListedDeletedAndReopened() throws Exception {
		// Builds two tasks straight in the database, each with a work directory, a video, one
		// cover and one other capture, and two tags. Only their deletion and reopening are tested.
		long[] ids = new long[2];
		File[] dirs = new File[2];
		for (int i = 0; i < 2; i++) {
			dirs[i] = new File(DownloadStorage.getInstance().getPublishDir(), "work" + i);
			dirs[i].mkdirs();
			File video = writeFile("task" + i + ".mp4", randomBytes(100 + i));
			UploadTask task = new UploadTask();
			task.setFilepath(video.getAbsolutePath());
			task.setWork_dir(dirs[i].getAbsolutePath());
			task.setEncrypt_path(new File(dirs[i], "task" + i + ".mp4.zip").getAbsolutePath());
			// The encrypted file named here is never written, but the task still gets a fresh key
			// and the video's hash.
			task.setEncrypt_key(ByteStringCodec.encode(KeyProvider.getKey()));
			task.setFile_hash(FileHasher.hash(video));
			task.setUrl("");
			task.setCreateDate(new Date());
			ids[i] = db().insertUploadTask(task);
			db().insertUploadCaptures(Arrays.asList(new UploadCapture(null, ids[i], writeJpeg(), 32, 18, true),
					new UploadCapture(null, ids[i], writeJpeg(), 32, 18, false)));
			db().insertUploadTags(Arrays.asList(new UploadTag(null, ids[i], "a"), new UploadTag(null, ids[i], "b")));
		}
		assertEquals(2, db().getCoverCaptures().size());

		openPublishTab();
		ListView list = home.findViewById(R.id.listview);
		// Three rows: the pick row and the two tasks.
		waitFor(() -> list.getChildCount() == 3);
		// The long-press menu on row 1, the first task, offers delete as its first item.
		list.showContextMenuForChild(list.getChildAt(1));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("删除", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		waitFor(() -> list.getChildCount() == 2);
		// After deleting, row 1 shows task1.mp4 as its first text.
		assertEquals(Arrays.asList("task1.mp4"), texts(list.getChildAt(1)).subList(0, 1));

		// Deletion removes only task 0's row, captures, tags and directory. Task 1 keeps its own,
		// and its capture is now the only cover.
		assertNull(db().getUploadTask(ids[0]));
		assertFalse(dirs[0].exists());
		assertTrue(db().getUploadCaptures(ids[0]).isEmpty() && db().getUploadTags(ids[0]).isEmpty());
		assertEquals(2, db().getUploadCaptures(ids[1]).size());
		assertEquals(2, db().getUploadTags(ids[1]).size());
		assertEquals(ids[1], db().getCoverCaptures().get(0).getTaskId().longValue());
		assertEquals(1, db().getCoverCaptures().size());
		assertTrue(dirs[1].exists());

		shadowOf(home).clickMenuItem(R.id.action_refresh);
		// After a refresh, the list still shows just the remaining task.
		waitFor(() -> list.getChildCount() == 2 && texts(list).contains("task1.mp4"));
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent edit = shadowOf(home).getNextStartedActivity();
		assertEquals(ids[1], edit.getLongExtra("task_id", 0));
		EditVideoDetailActivity detail = Robolectric.buildActivity(EditVideoDetailActivity.class, edit).setup().get();
		// The reopened task shows its stored tags joined with a space and both captures.
		assertEquals("a b", ((TextView) detail.findViewById(R.id.edit_video_detail_tags)).getText().toString());
		assertEquals(2, ((ViewGroup) detail.findViewById(R.id.edit_video_detail_captures)).getChildCount());
	}

	/** Picks the file on the tab; returns the edit screen's intent, or null once the refusal (if not null) shows. */
	private Intent pickThroughFileBrowser(File file, String refusal) {
		openPublishTab();
		ListView list = home.findViewById(R.id.listview);
		// Row 0 of the tab's list starts the video finder.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent pick = shadowOf(home).getNextStartedActivity();
		assertEquals(VideoFinderActivity.class.getName(), pick.getComponent().getClassName());

		VideoFinderActivity finder = Robolectric.buildActivity(VideoFinderActivity.class, pick).setup().get();
		GridView grid = finder.findViewById(R.id.gv_pics);
		// The file is picked by name in the finder's starting folder. positionOf returns -1 if the
		// name is not listed.
		grid.performItemClick(null, positionOf(grid, file.getName()), 0);
		finder.findViewById(R.id.action_ok).performClick();
		assertTrue(finder.isFinishing());
		// The finder's result is handed to home by hand, since each screen is built as its own
		// activity.
		shadowOf(home).receiveResult(pick, shadowOf(finder).getResultCode(), shadowOf(finder).getResultIntent());
		if (refusal != null) {
			waitFor(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));
			// After a refusal, home starts no edit screen.
			assertNull(shadowOf(home).getNextStartedActivity());
			return null;
		}
		Intent[] started = new Intent[1];
		// A one-element array holds the intent, because the lambda cannot assign a local.
		// getNextStartedActivity removes the intent from the queue, so the one that ended the wait
		// must be kept.
		waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
		return started[0];
	}

	/**
	 * Returns the first position whose item equals the given string, or -1 when none does.
	 */
	private static int positionOf(AdapterView<?> view, String item) {
		for (int i = 0; i < view.getCount(); i++) {
			if (item.equals(view.getItemAtPosition(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Logs in as ADMIN and builds a new home screen on each call. It returns once the publish
	 * notice shows and the list's first row is visible.
	 */
	private void openPublishTab() {
		loginAs(StandInServer.ADMIN);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.publish).performClick();
		waitFor(() -> texts(home).contains(home.getString(R.string.tip_publish_notice))
				&& ((ListView) home.findViewById(R.id.listview)).getChildCount() > 0
				&& ((ListView) home.findViewById(R.id.listview)).getChildAt(0).isShown());
	}

	/**
	 * Writes a blank 32×18 JPEG at quality 80 into the temp directory under a generated name, and
	 * returns its absolute path.
	 */
	private static String writeJpeg() throws IOException {
		File file = new File(DownloadStorage.getInstance().getTempDir(), FileUtils.generateFileName() + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Reduces the tag objects to a JSON array of their names, so the order and contents can be
	 * compared as one string.
	 */
	private static String names(JSONArray tags) throws Exception {
		JSONArray names = new JSONArray();
		for (int i = 0; i < tags.length(); i++) {
			names.put(tags.getJSONObject(i).getString("name"));
		}
		return names.toString();
	}

	private static UploadDbManager db() {
		return UploadDbManager.getInstance(RuntimeEnvironment.getApplication());
	}

	private static File writeFile(String name, byte[] data) {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		// Creates missing parent folders, such as DCIM for nested names.
		file.getParentFile().mkdirs();
		FileUtils.writeBytes(data, file);
		return file;
	}

	private static byte[] randomBytes(int length) {
		byte[] data = new byte[length];
		// seeded by the length: each test's video differs, as a published one's hash is refused later
		new Random(length).nextBytes(data);
		return data;
	}
}
