package com.talretec.oldandroid;

import android.content.Context;

import com.talretec.oldandroid.prefs.LinkConfig;
import com.talretec.oldandroid.prefs.LockSettings;
import com.talretec.oldandroid.prefs.ServerInfo;
import com.talretec.oldandroid.prefs.TagHistory;
import com.talretec.oldandroid.prefs.UserInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;

public class PrefsTest extends AppTest {
	@Test
	public void settingsSurviveARestartAndEmptyValuesKeepTheStoredOnes() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ServerInfo.getInstance().setServerApiUrl("");
		UserInfo.getInstance().setToken("t1");
		UserInfo.getInstance().setToken("");
		UserInfo.getInstance().setUid("5");
		UserInfo.getInstance().clearUid();
		LinkConfig.getInstance().setPageUa("");
		LinkConfig.getInstance().setFailKeywords("失效");
		LinkConfig.getInstance().setLoginTip(null);
		LinkConfig.getInstance().setLoginUrl(null);
		LinkConfig.getInstance().setNeedLogin(0);
		LockSettings.getInstance(app).setPassword("1234");
		LockSettings.getInstance(app).setPassword(null);
		TagHistory.getInstance(app).setTags(new HashSet<>(Arrays.asList("夜景")));

		restart();
		// as EditTagActivity does: the loaded set, added to, is stored again
		Set<String> tags = TagHistory.getInstance(app).getTags();
		tags.add("城市");
		TagHistory.getInstance(app).setTags(tags);
		assertEquals(server.apiUrl(), ServerInfo.getInstance().getServerApiUrl());
		assertEquals("t1", UserInfo.getInstance().getToken());
		assertEquals("", UserInfo.getInstance().getUid());
		assertEquals("User-Agent:Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_6_8; en-us) AppleWebKit/534.50 (KHTML, like Gecko) Version/5.1",
				LinkConfig.getInstance().getPageUa());
		assertEquals("失效", LinkConfig.getInstance().getFailKeywords());
		assertEquals("", LinkConfig.getInstance().getLoginTip());
		assertEquals("http://wappass.baidu.com/", LinkConfig.getInstance().getLoginUrl());
		assertEquals(0, LinkConfig.getInstance().getNeedLogin());
		assertEquals("1234", LockSettings.getInstance(app).getPassword());

		UserInfo.getInstance().clearToken();
		restart();
		assertEquals("", UserInfo.getInstance().getToken());
		assertEquals(new HashSet<>(Arrays.asList("夜景", "城市")), TagHistory.getInstance(app).getTags());
	}

	/** A new process: the singletons and the platform's loaded preference files are gone. */
	private static void restart() throws Exception {
		for (String name : new String[]{"LinkConfig", "ServerInfo", "UserInfo", "TagHistory", "LockSettings"}) {
			setStatic(Class.forName("com.talretec.oldandroid.prefs." + name), "instance");
		}
		setStatic(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache");
	}

	private static void setStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}
}
