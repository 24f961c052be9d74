package com.talretec.oldandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;

import com.talretec.oldandroid.activity.EditVideoDetailActivity;
import com.talretec.oldandroid.activity.HomeActivity;
import com.talretec.oldandroid.activity.VideoFinderActivity;
import com.talretec.oldandroid.api.Limits;
import com.talretec.oldandroid.db.UploadTask;
import com.talretec.oldandroid.photo.TeaCrypto;
import com.talretec.oldandroid.photo.UploadDbManager;
import com.talretec.oldandroid.util.ByteStringCodec;
import com.talretec.oldandroid.util.FileHasher;
import com.talretec.oldandroid.util.FileUtils;
import com.talretec.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
