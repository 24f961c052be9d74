/*
 * Checks ImageViewerActivity on local files and on a remote image, and EditPictureDetailActivity's
 * thumbnails. Local pictures come from ChooseContentActivityTest.picture. The viewer is started
 * through its start helper and built from the captured intent. tap sends a touch pair, then idles
 * the main looper so the single tap is reported.
 */
package com.talretec.oldandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.talretec.oldandroid.activity.EditPictureDetailActivity;
import com.talretec.oldandroid.activity.ImageViewerActivity;
import com.talretec.oldandroid.util.ScreenUtil;
import com.talretec.oldandroid.view.HttpImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ImageViewerActivityTest extends AppTest {
	@Test
	public void localPagesOpenAtTheGivenOneAndATapTogglesTheToolbar() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "shots");
		ArrayList<String> paths = new ArrayList<>(Arrays.asList(
				ChooseContentActivityTest.picture(dir, "1.png"), ChooseContentActivityTest.picture(dir, "2.png")));
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// Opens at index 1 of the two paths.
		ImageViewerActivity.start(caller, paths, 1);
		Intent intent = shadowOf(caller).getNextStartedActivity();
		ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewpager);
		assertEquals(1, pager.getCurrentItem());
		View toolbar = viewer.findViewById(R.id.toolbar);
		assertEquals(View.GONE, toolbar.getVisibility());

		// The pager's second child holds the image that is tapped below, once it has loaded.
		ImageView image = (ImageView) pager.getChildAt(1).findViewById(R.id.imageview);
		waitFor(() -> image.getDrawable() != null);
		tap(image);
		// Each tap flips the toolbar between shown and gone.
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		tap(image);
		assertEquals(View.GONE, toolbar.getVisibility());
	}

	@Test
	public void remoteImageIsFetchedFromStorageAndDecrypted() {
		// The remote image path is passed as image_paths and must end up as a 320 × 180 bitmap.
		ArrayList<String> urls = new ArrayList<>(Arrays.asList(server.websiteUrl() + "img/p1_0.png"));
		ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
				new Intent().putExtra("image_paths", urls)).setup().get();
		HttpImageView image = (HttpImageView) viewer.findViewById(R.id.imageview);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
		assertEquals(320, drawable.getBitmap().getWidth());
		assertEquals(180, drawable.getBitmap().getHeight());
	}

	@Test
	public void pictureDetailShowsTheFirstThreeSquare() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "shots");
		ArrayList<String> paths = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			paths.add(ChooseContentActivityTest.picture(dir, i + ".png"));
		}
		EditPictureDetailActivity detail = Robolectric.buildActivity(EditPictureDetailActivity.class,
				new Intent().putExtra("paths", paths)).setup().get();
		// Three cells share the screen width after four horizontal gaps, e.g. a 480 px screen with
		// 10 px gaps gives (480 - 40) / 3 = 146, the remainder dropped.
		int size = (ScreenUtil.getScreenWidth(detail) - 4 * detail.getResources().getDimensionPixelSize(R.dimen.album_horizontal_space)) / 3;
		for (int id : new int[]{R.id.image1, R.id.image2, R.id.image3}) {
			// Only the first three of the four pictures are checked, and each is laid out square.
			ImageView image = (ImageView) detail.findViewById(id);
			waitFor(() -> image.getDrawable() != null);
			assertEquals(size, image.getLayoutParams().width);
			assertEquals(size, image.getLayoutParams().height);
		}
	}

	/** One finger down and up, then the double-tap wait that confirms a single tap. */
	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, 10, 0));
		// 500 ms is past the double-tap timeout, after which the gesture detector reports the
		// single tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
