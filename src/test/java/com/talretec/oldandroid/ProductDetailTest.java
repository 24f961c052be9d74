/*
 * Opens the product detail screen for products served by StandInServer. It checks the rendered
 * fields, the links behind the capture thumbnails and tag chips, and the download button. A
 * download adds a DownloadTask to the local database through UploadDbManager. For a priced
 * product, the download is refused until the buyer holds enough coins, and a second purchase
 * leaves a single task.
 */
package com.talretec.oldandroid;

import android.content.Intent;
import android.view.ViewGroup;

import com.talretec.oldandroid.activity.ImageViewerActivity;
import com.talretec.oldandroid.activity.ProductDetailActivity;
import com.talretec.oldandroid.activity.TagFeedListActivity;
import com.talretec.oldandroid.db.DownloadTask;
import com.talretec.oldandroid.photo.UploadDbManager;
import com.talretec.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductDetailTest extends AppTest {
	@Test
	public void showsTheProductWhoseCapturesTagsAndDownloadWork() {
		loginAs(StandInServer.USER);
		ProductDetailActivity detail = open(StandInServer.FREE_PID);
		List<String> texts = texts(detail);
		// The formatted uploader, duration, size, price and tag labels must all appear among the
		// screen's texts. On failure, the assertion message lists what was found.
		assertTrue(texts.toString(), texts.containsAll(List.of("管理员", "时长: 1分钟", "大小: 4.29MB", "价格: 0 鲸币", "风景", "旅行")));

		ViewGroup captures = detail.findViewById(R.id.product_detail_captures);
		assertEquals(3, captures.getChildCount());
		// Clicking the second thumbnail opens the viewer at position 1, with the paths of all
		// three captures.
		captures.getChildAt(1).performClick();
		Intent viewer = shadowOf(detail).getNextStartedActivity();
		assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(1, viewer.getIntExtra("current_position", 0));
		List<?> paths = (List<?>) viewer.getSerializableExtra("image_paths");
		assertEquals(3, paths.size());
		assertTrue(paths.get(1).toString().endsWith("p1_1.png"));

		((ViewGroup) detail.findViewById(R.id.product_detail_tags)).getChildAt(0).performClick();
		Intent tag = shadowOf(detail).getNextStartedActivity();
		assertEquals(TagFeedListActivity.class.getName(), tag.getComponent().getClassName());
		assertEquals(1, tag.getIntExtra("tag_id", 0));
		assertEquals("风景", tag.getStringExtra("tag_name"));

		detail.findViewById(R.id.product_detail_download).performClick();
		waitFor(() -> "已加入下载列表".equals(ShadowToast.getTextOfLatestToast()));
		// The task with id 1 holds the product's share link, file name, a 32-character key and the
		// cover capture.
		DownloadTask task = UploadDbManager.getInstance(detail).getDownloadTask(1);
		assertEquals(server.shareLink(StandInServer.FREE_PID), task.getShare_link());
		assertEquals("sample1.mp4", task.getFilename());
		assertEquals(32, task.getSecret_key().length());
		assertTrue(task.getCover_url().endsWith("p1_0.png"));
		assertEquals(2, (int) task.getState());
		// 4,500,000 bytes is about 4.29 MB at 1,048,576 bytes per MB, which matches the size shown
		// on the screen.
		assertTrue(task.getTotal_size() > 4_500_000);
	}

	@Test
	public void pricedProductNeedsCoinsAndIsListedOnce() {
		String buyer = registerAndLogin();
		ProductDetailActivity detail = open(StandInServer.PRICED_PID);
		assertTrue(texts(detail).contains("价格: 10 鲸币"));
		detail.findViewById(R.id.product_detail_download).performClick();
		waitFor(() -> "鲸币不足".equals(ShadowToast.getTextOfLatestToast()));
		// Without coins, the refusal toast appears and no task is stored.
		assertNull(UploadDbManager.getInstance(detail).getDownloadTask(1));

		// Ten coins match the listed price of 10.
		server.giveCoins(buyer, 10);
		for (int i = 0; i < 2; i++) {
			// Resetting the toast before each click makes the wait see the toast from this click,
			// not the previous one.
			ShadowToast.reset();
			detail.findViewById(R.id.product_detail_download).performClick();
			waitFor(() -> "已加入下载列表".equals(ShadowToast.getTextOfLatestToast()));
		}
		assertEquals(server.shareLink(StandInServer.PRICED_PID), UploadDbManager.getInstance(detail).getDownloadTask(1).getShare_link());
		// After two successful clicks, only task 1 exists, so the product is listed once.
		assertNull(UploadDbManager.getInstance(detail).getDownloadTask(2));
	}

	/**
	 * Builds the detail screen with the product id in the "pid" extra. It waits until the content
	 * view is shown, which means the product has loaded.
	 */
	private ProductDetailActivity open(int pid) {
		ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class,
				new Intent().putExtra("pid", pid)).setup().get();
		waitFor(() -> detail.findViewById(R.id.product_detail_content).isShown());
		return detail;
	}
}
