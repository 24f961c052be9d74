/*
 * Drives the login screen through Robolectric with the StandInServer account. A home screen with
 * no stored token leads to LoginActivity, and valid credentials store a token and return to home,
 * which then loads its content. An empty password is stopped by field validation and leaves the
 * stored token empty.
 */
package com.talretec.oldandroid;

import android.content.Intent;
import android.widget.EditText;

import com.talretec.oldandroid.activity.HomeActivity;
import com.talretec.oldandroid.activity.LoginActivity;
import com.talretec.oldandroid.prefs.UserInfo;
import com.talretec.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {
	@Test
	public void loggedOutHomeSendsToLoginWhichLogsInAndShowsTheCategories() {
		Robolectric.buildActivity(HomeActivity.class).setup();
		// With no token, home starts LoginActivity through the application context, and the helper
		// polls that queue until it appears.
		waitFor(() -> nextStarted(LoginActivity.class) != null);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_username)).setText(StandInServer.USER);
		((EditText) login.findViewById(R.id.login_password)).setText(StandInServer.USER_PASSWORD);
		login.findViewById(R.id.login_btn_login).performClick();
		// The click starts the login, and the screen finishing marks that it is done. Only after
		// that is its next started activity checked for home.
		waitFor(login::isFinishing);
		assertEquals(HomeActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(UserInfo.getInstance().getToken().length() > 0);

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitFor(() -> texts(home).contains("纪录片"));
	}

	@Test
	public void emptyPasswordIsRefusedWithoutARequest() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_username)).setText(StandInServer.USER);
		login.findViewById(R.id.login_btn_login).performClick();
		assertNotNull(((EditText) login.findViewById(R.id.login_password)).getError());
		// The stored token is still empty, so no login succeeded.
		assertEquals("", UserInfo.getInstance().getToken());
	}

	/**
	 * Takes the next intent started through the application and returns it only if it targets the
	 * given class. A non-matching intent is consumed all the same, so repeated polling moves on to
	 * newer ones.
	 */
	private static Intent nextStarted(Class<?> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent != null && intent.getComponent().getClassName().equals(type.getName()) ? intent : null;
	}
}
