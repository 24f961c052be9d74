/*
 * Drives the home tab's category strip and a category's feed list in HomeActivity. It covers
 * loading after a failed first request, pager and strip selection, opening the detail screen,
 * paging by scroll with loading, no-more and retry footers, pull-to-refresh and date filtering.
 * The fields home, feed and list are set by openCategory, which each feed-list test calls first.
 * The helpers read the list's adapter, whose footers sit after the wrapped items.
 */
package com.talretec.oldandroid;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.talretec.oldandroid.activity.HomeActivity;
import com.talretec.oldandroid.activity.ProductDetailActivity;
import com.talretec.oldandroid.bean.FeedListItemBean;
import com.talretec.oldandroid.fragment.FeedListFragment;
import com.talretec.oldandroid.prefs.ServerInfo;
import com.talretec.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTabTest extends AppTest {
	private HomeActivity home;
	private FeedListFragment feed;
	private ListView list;

	@Test
	public void categoryTabsLoadOnRefreshAfterAFailureAndFollowThePager() throws Exception {
		// stopAnswering makes requests fail and returns the API url, which setServerApiUrl puts
		// back later.
		String api = stopAnswering();
		loginAs(StandInServer.USER);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		View tab = home.getFragmentManager().findFragmentById(R.id.content).getView();
		View refresh = tab.findViewById(R.id.action_refresh);
		// After the failed load, the refresh action is shown.
		waitFor(refresh::isShown);
		ServerInfo.getInstance().setServerApiUrl(api);
		refresh.performClick();
		ViewGroup strip = (ViewGroup) ((ViewGroup) tab.findViewById(R.id.sliding_tabs)).getChildAt(0);
		waitFor(() -> strip.getChildCount() > 0);
		assertEquals(List.of("影视", "生活", "风光"), texts(strip));
		// Once the categories load, the view holding the refresh action has been taken off the
		// tab.
		assertEquals(null, refresh.getParent().getParent());
		// The strip's first tab starts selected.
		assertTrue(strip.getChildAt(0).isSelected());

		strip.getChildAt(2).performClick();
		ViewPager pager = tab.findViewById(R.id.pager_home);
		// Tapping a strip tab moves the pager to that page, and the selection follows.
		assertEquals(2, pager.getCurrentItem());
		assertTrue(strip.getChildAt(2).isSelected());
		assertFalse(strip.getChildAt(0).isSelected());
		// Page 2 then loads its own cells.
		waitFor(() -> texts(pager).containsAll(List.of("城市", "自然")));
	}

	@Test
	public void categoryCellOpensItsFeedListWhoseItemOpensTheDetail() {
		openCategory("电影");
		assertEquals(View.VISIBLE, home.findViewById(R.id.toolbar).getVisibility());
		assertEquals("电影", home.getTitle().toString());
		// Row 0 opens ProductDetailActivity with that item's id as pid.
		list.performItemClick(null, 0, 0);
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(items().get(0).id, detail.getIntExtra("pid", 0));

		// Back closes the feed panel and hides the toolbar without finishing the activity.
		home.onBackPressed();
		waitFor(() -> home.getFragmentManager().findFragmentById(R.id.feedlist_panel) == null);
		assertEquals(View.GONE, home.findViewById(R.id.toolbar).getVisibility());
		assertTrue(!home.isFinishing());
	}

	@Test
	public void scrollingToTheLastItemPagesByItsTimelineWithRetryUntilAShortPage() throws Exception {
		openCategory("电影");
		// The first page holds 4 items and shows no footer.
		assertEquals(4, items().size());
		assertEquals(-1, visibleFooter());

		String api = stopAnswering();
		scrollToLastItem();
		// Reaching the last item shows the loading footer, then the retry footer with a
		// no-connection toast, and the items stay as they were.
		assertEquals(0, visibleFooter());
		waitFor(() -> visibleFooter() == 2);
		assertEquals(home.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(4, items().size());

		ServerInfo.getInstance().setServerApiUrl(api);
		// Retry loads again, and the scroll repeats until a footer other than loading stays up.
		footer(2).performClick();
		assertEquals(0, visibleFooter());
		waitFor(() -> visibleFooter() != 0);
		// A page that ends with no footer (-1) means more may come; the loop stops at the no-more
		// footer.
		while (visibleFooter() == -1) {
			scrollToLastItem();
			waitFor(() -> visibleFooter() != 0);
		}
		assertEquals(1, visibleFooter());
		List<FeedListItemBean> items = items();
		HashSet<Integer> ids = new HashSet<>();
		// Pages join with no repeated ids and in strictly falling pub_time, so each page goes on
		// from the last item's time.
		for (int i = 0; i < items.size(); i++) {
			assertTrue(ids.add(items.get(i).id));
			assertTrue(i == 0 || items.get(i).pub_time < items.get(i - 1).pub_time);
		}
		assertTrue(ids.containsAll(List.of(1, 2, 3, 4, 5)));
	}

	@Test
	public void pullToRefreshAndTheDatePickerReplaceTheList() throws Exception {
		openCategory("电影");
		scrollToLastItem();
		waitFor(() -> visibleFooter() != 0);
		// More than 4 items show that a second page was appended.
		assertTrue(items().size() > 4);

		SwipeRefreshLayout refresh = (SwipeRefreshLayout) feed.getView().findViewById(R.id.refersh_container);
		pull(refresh);
		// A refresh goes back to the first 4 items and clears the footer.
		waitFor(() -> items().size() == 4);
		assertEquals(-1, visibleFooter());

		feed.getView().findViewById(R.id.date_tv).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar past = Calendar.getInstance();
		past.add(Calendar.DAY_OF_MONTH, -20);
		// A date 20 days back gives an empty list with the no-more footer.
		picker.updateDate(past.get(Calendar.YEAR), past.get(Calendar.MONTH), past.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> items().isEmpty());
		assertEquals(1, visibleFooter());
	}

	/** What the layout does when a pull ends past its trigger distance (its spinner animation does not run here). */
	private static void pull(SwipeRefreshLayout layout) throws Exception {
		// The listener is found by its field type and called directly.
		for (Field f : SwipeRefreshLayout.class.getDeclaredFields()) {
			if (f.getType() == SwipeRefreshLayout.OnRefreshListener.class) {
				f.setAccessible(true);
				((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
			}
		}
	}

	private void openCategory(String name) {
		loginAs(StandInServer.USER);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitFor(() -> texts(home).contains(name));
		GridView grid = null;
		// Searches every grid in the home pager; the last grid containing the name is used.
		for (GridView g : views(home.findViewById(R.id.pager_home), GridView.class)) {
			if (texts(g).contains(name)) {
				grid = g;
			}
		}
		// The name's index among the grid's texts is taken as its cell position.
		int pos = texts(grid).indexOf(name);
		grid.performItemClick(grid.getChildAt(pos), pos, pos);
		waitFor(() -> home.getFragmentManager().findFragmentById(R.id.feedlist_panel) != null);
		feed = (FeedListFragment) home.getFragmentManager().findFragmentById(R.id.feedlist_panel);
		waitFor(() -> feed.getView() != null);
		list = (ListView) feed.getView().findViewById(R.id.listview);
		// Returns once the feed list has items.
		waitFor(() -> !items().isEmpty());
	}

	private List<FeedListItemBean> items() {
		List<FeedListItemBean> out = new ArrayList<>();
		// Adapter rows before the footers, e.g. 4 items and 3 footers give a count of 7 and rows 0
		// to 3.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			out.add((FeedListItemBean) list.getAdapter().getItem(i));
		}
		return out;
	}

	/** Footer n (0 loading, 1 no more, 2 retry). */
	private View footer(int n) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// Footers follow the wrapped items, so footer n is at wrapped count + n, e.g. retry at 6
		// when there are 4 items.
		return adapter.getView(adapter.getWrappedAdapter().getCount() + n, null, list);
	}

	/** The one visible footer, or -1. */
	private int visibleFooter() {
		int shown = -1;
		for (int n = 0; n < 3; n++) {
			if (footer(n).getVisibility() == View.VISIBLE) {
				// Fails if more than one footer is visible.
				assertEquals(-1, shown);
				shown = n;
			}
		}
		return shown;
	}

	/** What the list reports when its last item is the last row shown (the footers below it). */
	private void scrollToLastItem() {
		int n = items().size();
		// Passes first visible n - 1, one visible row and all rows including footers, e.g. 4 items
		// give onScroll(list, 3, 1, 7).
		feed.onScroll(list, n - 1, 1, list.getAdapter().getCount());
	}

	/**
	 * Depth-first, with the root before its children and children in index order.
	 */
	private static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> out = new ArrayList<>();
		if (type.isInstance(root)) {
			out.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return out;
	}
}
