/*
 * Drives the tag search flow. The home screen's search action opens EditTagActivity for a result.
 * Its done menu trims the text, saves it in TagHistory and returns it. Home then turns that result
 * into a TagFeedListActivity launch that lists the tag's feeds. The enter helper opens the edit
 * screen and optionally submits text, and feedIds reads the feed ids once the list has loaded.
 */
package com.talretec.oldandroid;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.talretec.oldandroid.activity.EditTagActivity;
import com.talretec.oldandroid.activity.HomeActivity;
import com.talretec.oldandroid.activity.TagFeedListActivity;
import com.talretec.oldandroid.bean.FeedListItemBean;
import com.talretec.oldandroid.prefs.TagHistory;
import com.talretec.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TagSearchTest extends AppTest {
	@Test
	public void searchedTagIsRememberedAndOpensItsFeeds() {
		loginAs(StandInServer.USER);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.action_search).performClick();
		// The recorded request is needed later to hand the edit screen's result back to home.
		ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(EditTagActivity.class.getName(), request.intent.getComponent().getClassName());

		// Surrounding spaces are trimmed before saving, so history holds the bare tag.
		EditTagActivity edit = enter(" 美食 ");
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals(Set.of("美食"), TagHistory.getInstance(edit).getTags());
		// Feeding the edit screen's result intent back to home makes home start the tag feed list.
		shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(TagFeedListActivity.class.getName(), open.getComponent().getClassName());

		TagFeedListActivity tagList = Robolectric.buildActivity(TagFeedListActivity.class, open).setup().get();
		assertEquals("美食", tagList.getTitle().toString());
		assertTrue(feedIds(tagList).contains(6));
	}

	@Test
	public void historyKeepsATagOnceRefillsTheInputAndClears() {
		// Text made only of spaces counts as empty, so the screen stays open and shows a toast
		// instead of saving.
		EditTagActivity edit = enter("  ");
		assertFalse(edit.isFinishing());
		assertEquals("标签内容不能为空", ShadowToast.getTextOfLatestToast());
		// The same tag is entered twice, and the single history row checked below shows it is kept
		// once.
		enter("夜景");
		enter("夜景");

		edit = enter("");
		ListView history = edit.findViewById(R.id.list_tag_history);
		assertEquals(1, history.getAdapter().getCount());
		// Tapping a history row copies its tag into the input field.
		history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
		assertEquals("夜景", ((EditText) edit.findViewById(R.id.auto_edit_tag)).getText().toString());
		edit.findViewById(R.id.clear_history).performClick();
		// Clearing removes the list's adapter entirely rather than leaving an empty one, and
		// empties TagHistory too.
		assertNull(history.getAdapter());
		assertTrue(TagHistory.getInstance(edit).getTags().isEmpty());
	}

	@Test
	public void aTagIdWinsOverItsName() {
		loginAs(StandInServer.USER);
		// With both extras given, the title comes from the name while the feeds come from id 3,
		// which lists feed 6 like the searched tag above.
		TagFeedListActivity tagList = Robolectric.buildActivity(TagFeedListActivity.class,
				new Intent().putExtra("tag_id", 3).putExtra("tag_name", "无此标签")).setup().get();
		assertEquals("无此标签", tagList.getTitle().toString());
		assertTrue(feedIds(tagList).contains(6));
	}

	/** Opens the tag screen, types the text and taps done (with empty text only opens it). */
	private static EditTagActivity enter(String text) {
		EditTagActivity edit = Robolectric.buildActivity(EditTagActivity.class).setup().get();
		// Empty text skips typing and the done tap, so a caller can just open the screen to look
		// at its history.
		if (!text.isEmpty()) {
			((EditText) edit.findViewById(R.id.auto_edit_tag)).setText(text);
			shadowOf(edit).clickMenuItem(R.id.done);
		}
		return edit;
	}

	private static List<Integer> feedIds(Activity activity) {
		ListView list = activity.findViewById(R.id.listview);
		// Waits until the adapter holds more rows than footers, that is at least one loaded feed.
		// The loop then reads items from position 0 and leaves out the trailing footer rows.
		waitFor(() -> list.getAdapter().getCount() > list.getFooterViewsCount());
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			ids.add(((FeedListItemBean) list.getAdapter().getItem(i)).id);
		}
		return ids;
	}
}
