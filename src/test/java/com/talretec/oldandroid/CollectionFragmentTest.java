/*
 * Robolectric tests of the collection list shown in HomeActivity: collecting a product from its
 * detail page, then opening and removing it from the list, and paging with a failed page that is
 * retried. The list's adapter ends with three footer rows (loading, no more, retry), of which at
 * most one is visible; shownFooter reads it. A count written like 4 + 3 means four items plus
 * those three footers. collectionList waits for the fragment switch and returns the fragment's
 * list.
 */
package com.talretec.oldandroid;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.talretec.oldandroid.activity.HomeActivity;
import com.talretec.oldandroid.activity.ProductDetailActivity;
import com.talretec.oldandroid.bean.CollectionItemBean;
import com.talretec.oldandroid.fragment.CollectionFragment;
import com.talretec.oldandroid.prefs.ServerInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CollectionFragmentTest extends AppTest {
	@Test
	public void collectedProductIsListedOpensItsDetailAndIsRemovedByItsButton() {
		registerAndLogin();
		Intent detail = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class).putExtra("pid", 3);
		ProductDetailActivity product = Robolectric.buildActivity(ProductDetailActivity.class, detail).setup().get();
		// The collect button works only after the product has loaded.
		waitFor(() -> product.findViewById(R.id.product_detail_content).isShown());
		product.findViewById(R.id.product_detail_collect).performClick();
		// The collect request is sent in the background; its toast shows it went through.
		waitFor(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.collection).performClick();
		ListView list = collectionList(home);
		// The no-more footer shows that loading has finished with a single page.
		waitFor(() -> texts(list).contains("没有更多了"));
		View row = list.getChildAt(0);
		list.performItemClick(row, 0, 0);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(3, started.getIntExtra("pid", 0));

		// the remove button long-presses its row: the context menu's only item removes it
		row.findViewById(R.id.btn_remove).performClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("取消收藏", menu.getAdapter().getItem(0).toString());
		menu.performItemClick(null, 0, 0);
		// A count of 3 means only the footers are left: the row disappears locally at once, and
		// the line below polls until the server agrees.
		assertEquals(3, list.getAdapter().getCount());
		waitFor(() -> api("collection/list", "").toString().contains("\"list\":[]"));
	}

	@Test
	public void pagesByCtimeAndRetriesAFailedPage() {
		registerAndLogin();
		// Added in pid order, so creation times rise with pid.
		for (int pid = 1; pid <= 6; pid++) {
			api("collection/add", "pid=" + pid);
		}
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.collection).performClick();
		ListView list = collectionList(home);
		// A first page holds four items, and no footer is visible yet.
		waitFor(() -> list.getAdapter().getCount() == 4 + 3);
		assertEquals(null, shownFooter(list));

		// the next page fails: the retry footer and the error's toast show
		String api = stopAnswering();
		list.setSelection(0);
		// Scrolls in 30-pixel steps, at most 40 of them, until the end of the list is reached and
		// a footer appears, which starts the next page request.
		for (int i = 0; i < 40 && shownFooter(list) == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			list.scrollListBy(30);
		}
		waitFor(() -> "加载失败, 点击重试".equals(shownFooter(list)));
		assertEquals("网络未连接,请检查网络设置", ShadowToast.getTextOfLatestToast());

		ServerInfo.getInstance().setServerApiUrl(api);
		// Index 4 + 2 is the last footer, the retry row; clicking it loads the failed page again.
		list.getAdapter().getView(4 + 2, null, list).performClick();
		waitFor(() -> list.getAdapter().getCount() == 6 + 3);
		for (int i = 0; i < 6; i++) {
			// Newest first: position 0 holds pid 6 and position 5 holds pid 1.
			assertEquals(6 - i, ((CollectionItemBean) list.getAdapter().getItem(i)).pid);
		}
		assertEquals("没有更多了", shownFooter(list));
	}

	private static ListView collectionList(HomeActivity home) {
		// The fragment switch after the click happens later on the looper.
		waitFor(() -> home.getFragmentManager().findFragmentById(R.id.content) instanceof CollectionFragment);
		return home.getFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.listview);
	}

	/** The text of the one footer shown (loading, no more, retry), or null. */
	private static String shownFooter(ListView list) {
		String shown = null;
		// The last three adapter positions are the footers; the assertion inside fails if more
		// than one is visible.
		for (int i = list.getAdapter().getCount() - 3; i < list.getAdapter().getCount(); i++) {
			View footer = list.getAdapter().getView(i, null, list);
			if (footer.getVisibility() == View.VISIBLE) {
				assertEquals(null, shown);
				shown = text(footer);
			}
		}
		return shown;
	}

	private static String text(View view) {
		if (view instanceof android.widget.TextView) {
			return ((android.widget.TextView) view).getText().toString();
		}
		android.view.ViewGroup group = (android.view.ViewGroup) view;
		// Follows the last child down until it reaches a TextView.
		return text(group.getChildAt(group.getChildCount() - 1));
	}
}
