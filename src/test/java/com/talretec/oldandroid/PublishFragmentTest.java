package com.talretec.oldandroid;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;

import com.talretec.oldandroid.activity.EditVideoDetailActivity;
import com.talretec.oldandroid.activity.HomeActivity;
import com.talretec.oldandroid.activity.VideoFinderActivity;
import com.talretec.oldandroid.api.Limits;
import com.talretec.oldandroid.cache2.DownloadStorage;
import com.talretec.oldandroid.db.UploadTask;
import com.talretec.oldandroid.fragment.VideoBucketFragment;
import com.talretec.oldandroid.photo.TeaCrypto;
import com.talretec.oldandroid.photo.UploadDbManager;
import com.talretec.oldandroid.util.ByteStringCodec;
import com.talretec.oldandroid.util.FileHasher;
import com.talretec.oldandroid.util.FileUtils;
import com.talretec.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PublishFragmentTest extends AppTest {
	private HomeActivity home;

	@Test
	public void pickedVideoIsEncryptedStoredAndOpenedForEditing() throws Exception {
		byte[] video = randomBytes(100_003);
		File file = writeFile("clip.mp4", video);
		Intent edit = pickThroughFileBrowser(file);
		assertEquals(EditVideoDetailActivity.class.getName(), edit.getComponent().getClassName());

		List<UploadTask> tasks = db().getAllUploadTasks();
		assertEquals(1, tasks.size());
		UploadTask task = tasks.get(0);
		assertEquals(task.getId().longValue(), edit.getLongExtra("task_id", 0));
		assertEquals(file.getAbsolutePath(), task.getFilepath());
		assertEquals(FileHasher.hash(file), task.getFile_hash());
		assertEquals("mp4", task.getVideo_suffix());
		TeaCrypto crypto = new TeaCrypto(ByteStringCodec.decode(task.getEncrypt_key()), Limits.BUFFER_SIZE);
		File plain = crypto.decryptFile(new File(task.getEncrypt_path()), RuntimeEnvironment.getApplication().getCacheDir());
		assertArrayEquals(video, FileUtils.readBytes(plain));
		waitFor(() -> texts(home).contains("clip.mp4"));
	}

	@Test
	public void videoOfAPublishedProductIsRefused() {
		File file = writeFile("dup.mp4", server.plainVideo(StandInServer.FREE_PID));
		assertNull(pickThroughFileBrowser(file));
		assertEquals("很抱歉,服务器已存在相同或类似资源,无法发布,请发布其它原创资源", ShadowToast.getTextOfLatestToast());
		assertTrue(db().getAllUploadTasks().isEmpty());
	}

	@Test
	public void videoLargerThanTheFreeSpaceIsNotEncrypted() throws Exception {
		long mb = 1024 * 1024;
		long free = DownloadStorage.getInstance().getPublishDir().getFreeSpace();
		long blocks = free / mb + 1024;
		File file = new File(Environment.getExternalStorageDirectory(), "huge.mp4");
		try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
			sparse.setLength(blocks * mb + 1);
			sparse.write(randomBytes(64));
		}
		assertNull(pickThroughFileBrowser(file));
		// the size plus 5 MB, rounded up to whole MB
		assertEquals("存储空间不足,需要" + (blocks + 6) + "M可用空间", ShadowToast.getTextOfLatestToast());
		assertTrue(db().getAllUploadTasks().isEmpty());
	}

	@Test
	public void videoLibraryReturnsThePickedVideo() {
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
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

		VideoFinderActivity finder = Robolectric.buildActivity(VideoFinderActivity.class).setup().get();
		finder.findViewById(R.id.tab2).performClick();
		GridView grid = finder.findViewById(R.id.gv_content);
		waitFor(() -> grid.getCount() == 1);
		grid.performItemClick(null, 0, 0);
		for (Fragment page : finder.getFragmentManager().getFragments()) {
			if (page instanceof VideoBucketFragment) {
				page.getView().findViewById(R.id.action_ok).performClick();
			}
		}
		assertEquals(Activity.RESULT_OK, shadowOf(finder).getResultCode());
		assertEquals(video.getAbsolutePath(), shadowOf(finder).getResultIntent().getStringExtra("video_path"));
	}

	private Intent pickThroughFileBrowser(File file) {
		openPublishTab();
		ListView list = home.findViewById(R.id.listview);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent pick = shadowOf(home).getNextStartedActivity();
		assertEquals(VideoFinderActivity.class.getName(), pick.getComponent().getClassName());

		VideoFinderActivity finder = Robolectric.buildActivity(VideoFinderActivity.class, pick).setup().get();
		GridView grid = finder.findViewById(R.id.gv_pics);
		int position = -1;
		for (int i = 0; i < grid.getCount(); i++) {
			if (file.getName().equals(grid.getItemAtPosition(i))) {
				position = i;
			}
		}
		grid.performItemClick(null, position, position);
		finder.findViewById(R.id.action_ok).performClick();
		assertTrue(finder.isFinishing());
		shadowOf(home).receiveResult(pick, shadowOf(finder).getResultCode(), shadowOf(finder).getResultIntent());
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null
				|| ShadowToast.getTextOfLatestToast() != null);
		return started[0];
	}

	private void openPublishTab() {
		loginAs(StandInServer.ADMIN);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.publish).performClick();
		waitFor(() -> texts(home).contains(home.getString(R.string.tip_publish_notice))
				&& ((ListView) home.findViewById(R.id.listview)).getChildCount() > 0
				&& ((ListView) home.findViewById(R.id.listview)).getChildAt(0).isShown());
	}

	private static UploadDbManager db() {
		return UploadDbManager.getInstance(RuntimeEnvironment.getApplication());
	}

	private static File writeFile(String name, byte[] data) {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		FileUtils.writeBytes(data, file);
		return file;
	}

	private static byte[] randomBytes(int length) {
		byte[] data = new byte[length];
		new Random(System.nanoTime()).nextBytes(data);
		return data;
	}
}
