/*
 * Inflates every layout resource the app declares inside a fully set-up activity. Each failure is
 * recorded with the layout's name rather than ending the loop, and the test then asserts that no
 * layout failed.
 */
package com.talretec.oldandroid;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.talretec.oldandroid.activity.TestActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LayoutInflationTest extends AppTest {
	@Test
	public void everyLayoutInflatesInTheAppTheme() throws Exception {
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		LayoutInflater inflater = activity.getLayoutInflater();
		List<String> failed = new ArrayList<>();
		// Reflection over the generated R.layout class gives one public static int field per
		// layout, so a new layout is covered without any list to keep up to date.
		Field[] layouts = R.layout.class.getFields();
		for (Field layout : layouts) {
			try {
				// attached to a parent of its own, so <merge> layouts inflate too
				inflater.inflate(layout.getInt(null), new FrameLayout(activity), true);
			} catch (RuntimeException e) {
				// Storing the field name with the exception lets one run report every broken
				// layout at once, not just the first.
				failed.add(layout.getName() + ": " + e);
			}
		}
		// Guards the final check: if reflection found few or no fields, an empty failure list
		// would pass without having tested anything.
		assertTrue(layouts.length > 60);
		assertEquals(new ArrayList<String>(), failed);
	}
}
