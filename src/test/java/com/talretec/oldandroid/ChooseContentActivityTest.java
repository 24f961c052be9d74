/*
 * Robolectric tests of the picture chooser: an album tab backed by an in-memory media provider, a
 * folder tab that browses external storage, and closing the screen while its media query is still
 * pending. Pictures are real 8×8 PNG files written with ImageIO, so whatever lists or decodes them
 * finds actual images. labels reads the selection number that each grid cell shows, and the tests
 * use it to check pick order and renumbering. ChoosePictureActivity hands its result back to
 * ChooseContentActivity, which finishes with the picked paths.
 */
package com.talretec.oldandroid;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talretec.oldandroid.activity.ChooseContentActivity;
import com.talretec.oldandroid.activity.ChoosePictureActivity;
import com.talretec.oldandroid.activity.VideoFinderActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChooseContentActivityTest extends AppTest {
	@Test
	public void albumPickRenumbersOnDeselectAndReturnsThePathsInPickOrder() throws Exception {
		// Queries to the media authority now reach MediaProvider below instead of the platform's
		// store.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		String[] paths = new String[4];
		for (int i = 0; i < paths.length; i++) {
			paths[i] = picture(camera, i + ".png");
			ContentValues row = new ContentValues();
			row.put(MediaStore.Images.Media.DATA, paths[i]);
			// All four rows share one bucket, so they form a single album named Camera.
			row.put(MediaStore.Images.Media.BUCKET_ID, "7");
			row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
			// Gives modification times 100, 99, 98, 97; the returned paths show that grid position
			// i holds paths[i].
			row.put(MediaStore.Images.Media.DATE_MODIFIED, 100 - i);
			RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		}

		// Caps the selection at three pictures, so the fourth pick below is refused.
		ChooseContentActivity choose = Robolectric.buildActivity(ChooseContentActivity.class,
				new Intent().putExtra("max_picture_count", 3)).setup().get();
		choose.findViewById(R.id.tab2).performClick();
		assertTrue(choose.findViewById(R.id.tab2).isSelected());
		assertFalse(choose.findViewById(R.id.tab1).isSelected());
		ListView albums = (ListView) choose.findViewById(R.id.listview);
		// Three texts: the all-pictures row, the Camera album, and its count of four.
		waitFor(() -> texts(albums).size() == 3);
		assertEquals(Arrays.asList("所有图片", "Camera", "4张"), texts(albums));
		// Position 1 is the Camera album; the activity opens it for a result.
		albums.performItemClick(null, 1, 1);
		Intent started = shadowOf(choose).getNextStartedActivityForResult().intent;
		assertEquals(ChoosePictureActivity.class.getName(), started.getComponent().getClassName());

		ChoosePictureActivity pick = Robolectric.buildActivity(ChoosePictureActivity.class, started).setup().get();
		GridView grid = (GridView) pick.findViewById(R.id.gv_content);
		// Taps 3, 0 and 1 get numbers 1, 2 and 3; the tap on 2 is refused, so the labels read 2,
		// 3, empty, 1.
		for (int position : new int[]{3, 0, 1, 2}) {
			grid.performItemClick(null, position, position);
		}
		assertEquals("最多选择3张图片", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("2", "3", "", "1"), labels(grid));
		// Deselecting position 0 (number 2) moves position 1 down from 3 to 2; numbers stay
		// contiguous.
		grid.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("", "2", "", "1"), labels(grid));
		shadowOf(pick).clickMenuItem(R.id.done);
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());

		// Passes the picker's result back by hand, because Robolectric does not deliver it between
		// built activities.
		shadowOf(choose).receiveResult(started, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
		assertTrue(choose.isFinishing());
		// Paths come back in pick order, not grid order: position 3 first, then position 1.
		assertEquals(Arrays.asList(paths[3], paths[1]), shadowOf(choose).getResultIntent().getSerializableExtra("paths"));
	}

	@Test
	public void folderTabBrowsesDownAndUpAndReturnsThePickedPictures() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		File pics = new File(root, "pics");
		picture(pics, "a.jpg");
		picture(pics, "b.png");
		picture(pics, "c.jpg");
		// Four pictures are written, but the grid lists three; the filter below mirrors that by
		// leaving out the upper-case extension.
		picture(pics, "d.JPG");
		new File(pics, "sub").mkdirs();
		ChooseContentActivity choose = Robolectric.buildActivity(ChooseContentActivity.class,
				new Intent().putExtra("max_picture_count", 3)).setup().get();
		ListView dirs = (ListView) choose.findViewById(R.id.list_sub_dirs);
		GridView grid = (GridView) choose.findViewById(R.id.gv_pics);
		TextView path = (TextView) choose.findViewById(R.id.current_path);

		// Row 0 of the directory list is the up entry; at the storage root it only shows a toast.
		dirs.performItemClick(null, 0, 0);
		assertEquals("已经在最上层目录", ShadowToast.getTextOfLatestToast());
		dirs.performItemClick(null, positionOf(dirs, "pics"), 0);
		assertEquals(pics.getAbsolutePath(), path.getText().toString());
		assertEquals(3, grid.getAdapter().getCount());
		// This pick does not survive the trip into sub and back out through row 0, as the empty
		// labels show.
		grid.performItemClick(null, 0, 0);
		dirs.performItemClick(null, positionOf(dirs, "sub"), 0);
		dirs.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("", "", ""), labels(grid));
		// Confirming with nothing picked shows a toast and keeps the screen open.
		choose.findViewById(R.id.action_ok).performClick();
		assertEquals("您未选择任何图片", ShadowToast.getTextOfLatestToast());

		// Taps 2, 0 and 1 get numbers 1, 2 and 3; the second tap on 2 deselects it, so 0 and 1
		// drop to 1 and 2.
		for (int position : new int[]{2, 0, 1, 2}) {
			grid.performItemClick(null, position, position);
		}
		assertEquals(Arrays.asList("1", "2", ""), labels(grid));
		choose.findViewById(R.id.action_ok).performClick();
		assertTrue(choose.isFinishing());
		List<String> listed = new ArrayList<>();
		// Relies on the activity listing the folder in File.list order with the same extension
		// filter, so grid positions 0 and 1 are the first two entries here.
		for (String name : pics.list((d, n) -> n.endsWith(".jpg") || n.endsWith(".png"))) {
			listed.add(new File(pics, name).getAbsolutePath());
		}
		assertEquals(listed.subList(0, 2), shadowOf(choose).getResultIntent().getSerializableExtra("paths"));
	}

	@Test
	public void leavingWhileTheMediaQueryRunsIsQuiet() {
		List<Runnable> queries = new ArrayList<>();
		// AsyncTask work is collected instead of run, so each query can be finished at a chosen
		// moment.
		ShadowPausedAsyncTask.overrideExecutor(queries::add);
		ActivityController<ChooseContentActivity> choose = Robolectric.buildActivity(ChooseContentActivity.class).setup();
		ActivityController<VideoFinderActivity> finder = Robolectric.buildActivity(VideoFinderActivity.class).setup();
		// Setting up each screen starts exactly one media query.
		assertEquals(2, queries.size());
		// The queries finish before the screens are destroyed, so their results are still waiting
		// on the main looper.
		queries.forEach(Runnable::run);
		choose.pause().stop().destroy();
		finder.pause().stop().destroy();
		// Delivers those results to the destroyed screens; the test passes if nothing throws.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int positionOf(ListView list, String item) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (item.equals(list.getAdapter().getItem(i))) {
				return i;
			}
		}
		// The missing item is named in the failure.
		throw new AssertionError(item);
	}

	/** The selection numbers the grid shows ("" where none). */
	private static List<String> labels(GridView grid) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// A fresh view per position reads the adapter's state, even for cells that are not on
			// screen.
			TextView label = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.mask_index_label);
			out.add(label.getVisibility() == View.VISIBLE ? label.getText().toString() : "");
		}
		return out;
	}

	static String picture(File dir, String name) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
		return file.getAbsolutePath();
	}

	/** The platform's media store as far as AlbumHelper reads it: image and thumbnail rows. */
	public static class MediaProvider extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, so each provider instance starts empty.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table images (_id integer primary key, bucket_id text, picasa_id text, _data text,"
					+ " _display_name text, title text, _size integer, bucket_display_name text, date_modified integer)");
			db.execSQL("create table thumbnails (_id integer primary key, image_id integer, _data text, kind integer)");
			return true;
		}

		private static String table(Uri uri) {
			// Thumbnail URIs carry "thumbnails" in their path; every other URI maps to the images
			// table.
			return uri.getPath().contains("thumbnails") ? "thumbnails" : "images";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.query(table(uri), projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new row id is appended to the URI, as callers of insert expect.
			return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
