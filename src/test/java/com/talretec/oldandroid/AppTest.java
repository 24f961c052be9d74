package com.talretec.oldandroid;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talretec.oldandroid.app.AppContext;
import com.talretec.oldandroid.prefs.ServerInfo;
import com.talretec.oldandroid.prefs.UserInfo;
import com.talretec.standin.StandInServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: one stand-in server per sandbox, the app's singletons made anew for
 * each test (they would keep the previous test's application), and ServerInfo pointed at the
 * server.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
	protected static StandInServer server;

	@Before
	public void setUpApp() throws Exception {
		if (server == null) {
			server = StandInServer.start();
		}
		String[] singletons = {"prefs.LinkConfig", "prefs.PublishSession", "prefs.ServerInfo", "prefs.UserInfo",
				"prefs.TagHistory", "prefs.LockSettings", "network.RequestManager", "account.AccountManager",
				"photo.UploadDbManager", "cache2.DownloadStorage"};
		for (String name : singletons) {
			setStatic(Class.forName("com.talretec.oldandroid." + name), "instance", null);
		}
		setStatic(EventBus.class, "defaultInstance", null);
		EventBus.getDefault().register(AppContext.context);
		ServerInfo.getInstance().setServerApiUrl(server.apiUrl());
		ServerInfo.getInstance().setWebsiteUrl(server.websiteUrl());
	}

	private static void setStatic(Class<?> type, String field, Object value) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Stores a login of the stand-in server's user, as LoginActivity does. */
	protected void loginAs(String username) {
		String password = StandInServer.ADMIN.equals(username) ? StandInServer.ADMIN_PASSWORD : StandInServer.USER_PASSWORD;
		Map<String, Object> login = server.login(username, password);
		UserInfo info = UserInfo.getInstance();
		info.setToken(String.valueOf(login.get("token")));
		info.setUid(String.valueOf(login.get("uid")));
		info.setEmail(String.valueOf(login.get("email")));
	}

	/**
	 * Runs the main looper until the condition holds (background requests answer meanwhile); each
	 * pass moves the looper's clock on by a frame, so posted layouts and delayed deliveries run.
	 */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The texts of the shown TextViews under a view, in layout order. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	protected static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	private static void collect(View view, List<String> out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
