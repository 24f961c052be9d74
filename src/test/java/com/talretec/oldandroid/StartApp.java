package com.talretec.oldandroid;

import android.app.Activity;

import com.talretec.oldandroid.activity.HomeActivity;
import com.talretec.oldandroid.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not part of the test run): opens the launcher activity against the
 * stand-in server and prints the texts of the screen it ends on. -Dstart.account=alice (or admin)
 * logs that account in first.
 */
public class StartApp extends AppTest {
	@Test
	public void start() {
		String account = System.getProperty("start.account", "");
		if (!account.isEmpty()) {
			loginAs(account);
		}
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Activity[] shown = {home};
		waitFor(() -> {
			if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
				shown[0] = Robolectric.buildActivity(LoginActivity.class).setup().get();
				return true;
			}
			return texts(home).size() > 6;
		});
		System.out.println("Screen: " + shown[0].getClass().getSimpleName());
		for (String text : texts(shown[0])) {
			System.out.println("  " + text);
		}
	}
}
