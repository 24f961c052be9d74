package com.talretec.oldandroid;

import android.content.Context;

import com.talretec.oldandroid.prefs.LinkConfig;
import com.talretec.oldandroid.prefs.TagHistory;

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
		LinkConfig.getInstance().setPageUa("ua1");
		// as HomeActivity.checkUpdate passes a config without these fields: the UA stays, the tip reads ""
		LinkConfig.getInstance().setPageUa("");
		LinkConfig.getInstance().setLoginTip(null);
		assertEquals("", LinkConfig.getInstance().getLoginTip());
		TagHistory.getInstance(app).setTags(new HashSet<>(Arrays.asList("夜景")));

		restart();
		assertEquals("ua1", LinkConfig.getInstance().getPageUa());
		// as EditTagActivity does: the loaded set, added to, is stored again
		Set<String> tags = TagHistory.getInstance(app).getTags();
		tags.add("城市");
		TagHistory.getInstance(app).setTags(tags);
		restart();
		assertEquals(new HashSet<>(Arrays.asList("夜景", "城市")), TagHistory.getInstance(app).getTags());
	}

	/** A new process: the singletons and the platform's loaded preference files are gone. */
	private static void restart() throws Exception {
		for (String name : new String[]{"LinkConfig", "TagHistory"}) {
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
