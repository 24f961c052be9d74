package com.talretec.oldandroid;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.talretec.oldandroid.app.AppContext;
import com.talretec.oldandroid.download.DownloadManager;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.prefs.ServerInfo;
import com.talretec.oldandroid.prefs.UserInfo;
import com.talretec.standin.StandInServer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: one stand-in server per sandbox, the app's singletons made anew for
 * each test (they would keep the previous test's application), and ServerInfo pointed at the
 * server.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
	protected static final String PASSWORD = "secret1";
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

	/**
	 * Stops what a test leaves running, so the next one starts without it: the download managers
	 * (kept in a static map), their threads, and the Volley queues of the RequestManager setUpApp
	 * drops.
	 */
	@After
	public void stopBackgroundWork() throws Exception {
		Map<?, ?> managers = (Map<?, ?>) field(DownloadManager.class, "instances", null);
		for (Object manager : managers.values()) {
			List<Object> threads = new ArrayList<>(((Map<?, ?>) field(DownloadManager.class, "channels", manager)).values());
			((DownloadManager) manager).stop();
			for (Object thread : threads) {
				((Thread) thread).join(5000);
			}
		}
		managers.clear();
		RequestManager requests = (RequestManager) field(RequestManager.class, "instance", null);
		if (requests != null) {
			requests.getRequestQueue().stop();
			((RequestQueue) field(ImageLoader.class, "mRequestQueue", requests.getImageLoader())).stop();
		}
	}

	protected static Object field(Class<?> type, String name, Object owner) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static void setStatic(Class<?> type, String field, Object value) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Stores a login of the stand-in server's user, as LoginActivity does. */
	protected void loginAs(String username) {
		store(server.login(username, StandInServer.ADMIN.equals(username) ? StandInServer.ADMIN_PASSWORD : StandInServer.USER_PASSWORD));
	}

	/** A new account of its own (so no other test's state shows), logged in; returns its name. */
	protected static String registerAndLogin() {
		String name = "u" + System.nanoTime();
		api("user/register", "username=" + name + "&password=" + PASSWORD + "&email=" + name + "@example.com");
		store(server.login(name, PASSWORD));
		return name;
	}

	private static void store(Map<String, Object> login) {
		UserInfo info = UserInfo.getInstance();
		info.setToken(String.valueOf(login.get("token")));
		info.setUid(String.valueOf(login.get("uid")));
		info.setEmail(String.valueOf(login.get("email")));
	}

	/** Points the app's API at a port nothing answers on; returns the API url to restore. */
	protected static String stopAnswering() {
		String api = ServerInfo.getInstance().getServerApiUrl();
		ServerInfo.getInstance().setServerApiUrl("http://127.0.0.1:1/api/");
		return api;
	}

	/** The body url answers, sending cookie and POSTing form where not null. */
	protected static byte[] fetch(String url, String cookie, String form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			if (cookie != null) {
				c.setRequestProperty("Cookie", cookie);
			}
			if (form != null) {
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			try (InputStream in = c.getInputStream()) {
				return in.readAllBytes();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The stand-in API's "data" object for path with the stored login (form POSTed if not null); its status must be 1. */
	protected static JSONObject api(String path, String form) {
		String token = "token=" + UserInfo.getInstance().getToken();
		try {
			JSONObject reply = new JSONObject(new String(fetch(server.apiUrl() + path, token, form), StandardCharsets.UTF_8));
			assertEquals(reply.toString(), 1, reply.getInt("status"));
			return reply.optJSONObject("data");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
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
