/*
 * Drives VideoActivity end to end under Robolectric: a plain activity launches it for a result,
 * the player is then given a prepared MediaPlayer and a video size by hand, and the capture button
 * is clicked until the limit refuses more. The shadow media player supplies the clip's duration
 * and the shadow metadata retriever supplies the frames, so the one-byte file on disk is never
 * decoded. The back button ends the session, and the result intent is checked for duration, size
 * and saved frames. Order matters: a capture before onPrepared must fail.
 */
package com.talretec.oldandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.talretec.oldandroid.activity.VideoActivity;
import com.talretec.oldandroid.cache2.DownloadStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoActivityTest extends AppTest {
	@Test
	public void capturesFramesUpToTheLimitAndReturnsThemWithDurationAndSize() throws Exception {
		File clip = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
		Files.write(clip.toPath(), new byte[]{0});
		String path = clip.getAbsolutePath();
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// The later toasts allow exactly 2 captures, and the started intent must carry request
		// code 7.
		VideoActivity.launchForResult(caller, path, 2, 7);
		IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(7, started.requestCode);
		VideoActivity player = Robolectric.buildActivity(VideoActivity.class, started.intent).setup().get();
		View capture = player.findViewById(R.id.capture);
		assertEquals(View.VISIBLE, capture.getVisibility());
		// A capture before the player is prepared fails and uses none of the 2 allowed, as the
		// later counts of 1 and 0 show.
		capture.performClick();
		assertEquals("截图失败", ShadowToast.getTextOfLatestToast());

		// the player prepares the file and stands at 2 s, where the retriever has a frame
		ShadowVideoView video = Shadow.extract(player.findViewById(R.id.videoview));
		assertEquals(path, video.getVideoPath());
		// 95400 ms with no preparation delay; the result reports 95, so the activity gives whole
		// seconds (95.4 s becomes 95).
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(95400, 0));
		// Frame times are in microseconds: 2000000 µs matches the 2000 ms seek below, so red shots
		// prove the capture uses the current position, not the start.
		ShadowMediaMetadataRetriever.addFrame(player, Uri.parse(path), 0L, frame(Color.BLUE));
		ShadowMediaMetadataRetriever.addFrame(player, Uri.parse(path), 2000000L, frame(Color.RED));
		MediaPlayer media = new MediaPlayer();
		media.setDataSource(path);
		media.prepare();
		media.seekTo(2000);
		shadowOf(Looper.getMainLooper()).idle();
		video.getOnPreparedListener().onPrepared(media);
		// the platform player's size callback, as its event handler calls it
		Field sized = MediaPlayer.class.getDeclaredField("mOnVideoSizeChangedListener");
		sized.setAccessible(true);
		((MediaPlayer.OnVideoSizeChangedListener) sized.get(media)).onVideoSizeChanged(media, 320, 180);

		capture.performClick();
		assertEquals("截图成功,还可截取1张图片", ShadowToast.getTextOfLatestToast());
		capture.performClick();
		assertEquals("截图成功,还可截取0张图片", ShadowToast.getTextOfLatestToast());
		capture.performClick();
		assertEquals("已达最大截图张数,无法添加截图", ShadowToast.getTextOfLatestToast());

		player.findViewById(R.id.back).performClick();
		assertTrue(player.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
		Intent result = shadowOf(player).getResultIntent();
		// The size comes from the size callback (320×180), not from the 32×18 frames.
		assertEquals(95, result.getIntExtra("duration", 0));
		assertEquals(320, result.getIntExtra("video_width", 0));
		assertEquals(180, result.getIntExtra("video_height", 0));
		@SuppressWarnings("unchecked")
		List<String> paths = (List<String>) result.getSerializableExtra("capture_paths");
		assertEquals(2, paths.size());
		for (String shot : paths) {
			assertEquals(DownloadStorage.getInstance().getTempDir(), new File(shot).getParentFile());
			Bitmap saved = BitmapFactory.decodeFile(shot);
			// Each file keeps the frame's own width, not the reported video width.
			assertEquals(32, saved.getWidth());
			int pixel = saved.getPixel(5, 5);
			// A red-dominant pixel shows the frame at 2 s was saved, not the blue one at 0.
			assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 50);
		}
	}

	/**
	 * Solid colour, so only the colour tells the frames at 0 and 2 s apart.
	 */
	private static Bitmap frame(int color) {
		Bitmap frame = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
		frame.eraseColor(color);
		return frame;
	}
}
