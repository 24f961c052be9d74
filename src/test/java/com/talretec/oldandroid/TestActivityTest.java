/*
 * Clicks each navigation button on TestActivity and checks which activity it starts. It then
 * clicks the two JNI crypto buttons, which report by toast: decrypt shows OK and encrypt shows
 * only digits.
 */
package com.talretec.oldandroid;

import com.talretec.oldandroid.activity.EditPasswordActivity;
import com.talretec.oldandroid.activity.LoginActivity;
import com.talretec.oldandroid.activity.RegisterActivity;
import com.talretec.oldandroid.activity.TestActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TestActivityTest extends AppTest {
	@Test
	public void screenButtonsOpenTheirScreensAndTheCryptoButtonsReport() {
		TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
		int[] buttons = {R.id.intent_login, R.id.intent_register, R.id.intent_edit_password};
		Class<?>[] screens = {LoginActivity.class, RegisterActivity.class, EditPasswordActivity.class};
		// The buttons and screens arrays are paired by index, so they must keep the same length
		// and order.
		for (int i = 0; i < buttons.length; i++) {
			test.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());
		}
		test.findViewById(R.id.test_jni_decrypt).performClick();
		assertEquals("OK", ShadowToast.getTextOfLatestToast());
		test.findViewById(R.id.test_jni_encrypt).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().matches("\\d+"));
	}
}
