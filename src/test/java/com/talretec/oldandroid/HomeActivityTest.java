/*
 * Checks that HomeActivity opens on its home tab with the toolbar and publish button hidden and
 * fills in its categories, and that recreating it after a tab switch does not add a second
 * HomeFragment.
 */
package com.talretec.oldandroid;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioGroup;

import com.talretec.oldandroid.activity.HomeActivity;
import com.talretec.oldandroid.activity.LoginActivity;
import com.talretec.oldandroid.fragment.HomeFragment;
import com.talretec.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeActivityTest extends AppTest {
	@Test
	public void startsOnTheHomeTabWithItsCategories() {
		loginAs(StandInServer.USER);
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		assertNotNull(home.getFragmentManager().findFragmentById(R.id.content));
		assertEquals(View.GONE, home.findViewById(R.id.toolbar).getVisibility());
		assertTrue(home.findViewById(R.id.toolbar) instanceof Toolbar);
		assertEquals(View.GONE, home.findViewById(R.id.publish).getVisibility());
		// Waits until the home tab shows more than six texts, as it does once the categories have
		// loaded.
		waitFor(() -> texts(home).size() > 6);

		// a recreated screen takes back the tabs that the fragment manager restores
		((RadioGroup) home.findViewById(R.id.tab_container)).check(R.id.collection);
		assertEquals(1, controller.recreate().get().getFragmentManager().getFragments().stream()
				.filter(f -> f instanceof HomeFragment).count());
	}
}
