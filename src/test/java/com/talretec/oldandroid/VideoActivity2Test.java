/*
 * Drives VideoActivity2 through Robolectric shadows. The video_path extra reaches the VideoView,
 * and a prepared MediaPlayer reporting 60000 ms is handed to the activity's prepared listener. The
 * touch helper builds synthetic event sequences for double taps and horizontal flings. The tests
 * also check the exit confirmation on back, finishing when playback completes, and the toast when
 * no path is given.
 */
package com.talretec.oldandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talretec.oldandroid.activity.VideoActivity2;

import io.vov.vitamio.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoActivity2Test extends AppTest {
	@Test
	public void playsThePathAndItsGesturesPauseAndSeekWithinTheVideo() throws Exception {
		String path = new File(Environment.getExternalStorageDirectory(), "clip.mp4").getAbsolutePath();
		VideoActivity2 player = Robolectric.buildActivity(VideoActivity2.class,
				new Intent().putExtra("video_path", path)).setup().get();
		VideoView video = (VideoView) player.findViewById(R.id.surface_view);
		ShadowVideoView shadow = Shadow.extract(video);
		assertEquals(path, shadow.getVideoPath());

		// Registering a 60000 ms duration for the path lets this MediaPlayer prepare, and the seek
		// gestures below are clamped to that duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MediaPlayer media = new MediaPlayer();
		media.setDataSource(path);
		media.prepare();
		shadow.getOnPreparedListener().onPrepared(media);

		// Two quick taps form a double tap, which toggles playback: the first pair starts it and
		// the second pair pauses it.
		touch(player, 100, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		touch(player, 100, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());

		video.seekTo(55000);
		// A 100-pixel fling to the right from 55000 would pass the end, so the position clamps to
		// 60000. A fling to the left from 7000 clamps at 0.
		touch(player, 100, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
		assertEquals(60000, video.getCurrentPosition());
		video.seekTo(7000);
		touch(player, -100, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
		assertEquals(0, video.getCurrentPosition());

		// Back needs both the down and the up event, and it asks for confirmation instead of
		// finishing.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出播放吗?", ((ShadowAlertDialog) Shadow.extract(dialog)).getMessage().toString());
		assertFalse(player.isFinishing());
		// The activity finishes only after the main looper has run the click.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isFinishing());
	}

	@Test
	public void endOfTheVideoClosesItAndAMissingPathIsReported() {
		VideoActivity2 player = Robolectric.buildActivity(VideoActivity2.class,
				new Intent().putExtra("video_path", "/none.mp4")).setup().get();
		ShadowVideoView shadow = Shadow.extract(player.findViewById(R.id.surface_view));
		// Completion is fired directly through the listener the activity set, using a bare
		// MediaPlayer.
		shadow.getOnCompletionListener().onCompletion(new MediaPlayer());
		assertEquals("播放完毕", ShadowToast.getTextOfLatestToast());
		assertTrue(player.isFinishing());

		// Without any video_path extra the activity shows the missing-file toast.
		Robolectric.buildActivity(VideoActivity2.class).setup();
		assertEquals("视频文件不存在", ShadowToast.getTextOfLatestToast());
	}

	/** Touch events 60 ms apart; each one after the first moves dx (a fling) or stays (taps). */
	private static void touch(VideoActivity2 player, float dx, int... actions) {
		long start = SystemClock.uptimeMillis();
		// Three actions mean down, move and up for a fling. Four mean two taps in place.
		boolean moving = actions.length == 3;
		for (int i = 0; i < actions.length; i++) {
			// x moves dx per event from 160, so a three-event fling with dx 100 ends at 160 + 200
			// = 360.
			float x = 160 + (moving ? dx * i : 0);
			// Every event shares the down time start and they are 60 ms apart, with y fixed at
			// 200.
			player.dispatchTouchEvent(MotionEvent.obtain(start, start + 60 * i, actions[i], x, 200, 0));
		}
	}
}
