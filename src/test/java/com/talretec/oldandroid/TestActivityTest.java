package com.talretec.oldandroid;

import android.os.Environment;

import com.talretec.oldandroid.activity.EditPasswordActivity;
import com.talretec.oldandroid.activity.LoginActivity;
import com.talretec.oldandroid.activity.RegisterActivity;
import com.talretec.oldandroid.activity.TestActivity;
import com.talretec.security.Crypt;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TestActivityTest extends AppTest {
	@Test
	public void screenButtonsOpenTheirScreensAndTheCryptoButtonsReport() {
		TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
		int[] buttons = {R.id.intent_login, R.id.intent_register, R.id.intent_edit_password};
		Class<?>[] screens = {LoginActivity.class, RegisterActivity.class, EditPasswordActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			test.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());
		}
		test.findViewById(R.id.test_jni_decrypt).performClick();
		assertEquals("OK", ShadowToast.getTextOfLatestToast());
		test.findViewById(R.id.test_jni_encrypt).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().matches("\\d+"));
	}

	@Test
	public void cryptDecryptsInPlaceWhatItEncrypted() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		byte[] plain = new byte[29];
		for (int i = 0; i < plain.length; i++) {
			plain[i] = (byte) (i * 7);
		}
		File src = new File(dir, "b.jpg");
		File dst = new File(dir, "c.jpg");
		Files.write(src.toPath(), plain);
		Crypt.encrypt(src.getPath(), dst.getPath());
		byte[] data = Files.readAllBytes(dst.toPath());
		assertEquals(plain.length, data.length);
		assertFalse(Arrays.equals(plain, data));
		Crypt.decryptBytes(data);
		assertArrayEquals(plain, data);
	}
}
