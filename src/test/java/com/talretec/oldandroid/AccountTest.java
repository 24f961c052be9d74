/*
 * Robolectric tests of the account screens against the shared test server from AppTest:
 * registration checks, username recovery by mail, password reset with a mailed code, and logout on
 * a rejected token. Each step clicks a button, then uses start to build the activity whose launch
 * was recorded, using that same intent. Fields are filled with type, and waitFor runs the looper
 * until background requests answer. Account names come from System.nanoTime because the server and
 * its accounts stay alive for the whole run.
 */
package com.talretec.oldandroid;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.talretec.oldandroid.activity.EditPasswordActivity;
import com.talretec.oldandroid.activity.FeedbackActivity;
import com.talretec.oldandroid.activity.FindUsernameActivity;
import com.talretec.oldandroid.activity.LoginActivity;
import com.talretec.oldandroid.activity.RegisterActivity;
import com.talretec.oldandroid.db.DownloadTask;
import com.talretec.oldandroid.photo.UploadDbManager;
import com.talretec.oldandroid.prefs.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {
	@Test
	public void registerRefusesABadEmailAndAMismatchedConfirmationThenCreatesTheAccount() {
		// Unique per run; the server keeps every account that earlier tests registered.
		String name = "r" + System.nanoTime();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The click only records the launch; start then checks the recorded activity class and
		// builds it.
		login.findViewById(R.id.login_register).performClick();
		RegisterActivity register = start(login, RegisterActivity.class);
		EditText email = type(register, R.id.register_email, "not-an-email");
		type(register, R.id.register_username, name);
		type(register, R.id.register_password, PASSWORD);
		EditText confirm = type(register, R.id.register_password_confirm, PASSWORD);
		// With a malformed address, the commit stops at the email field's error.
		register.findViewById(R.id.register_btn_commit).performClick();
		assertEquals("请输入正确的邮箱", String.valueOf(email.getError()));
		email.setText(name + "@example.com");
		confirm.setText(PASSWORD + "x");
		register.findViewById(R.id.register_btn_commit).performClick();
		assertEquals("两次输入的密码不一致", String.valueOf(confirm.getError()));
		// No progress dialog, and no account on the server, prove neither failed commit reached
		// the server.
		assertNull(ShadowDialog.getLatestDialog());
		assertThrows(IllegalArgumentException.class, () -> server.login(name, PASSWORD));

		// had either try been sent, this one would meet a taken name
		confirm.setText(PASSWORD);
		register.findViewById(R.id.register_btn_commit).performClick();
		// Registration answers in the background, so the test waits for the activity to close
		// itself.
		waitFor(register::isFinishing);
		assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast());
		// The stored email is the corrected one, typed after the first failed try.
		assertEquals(name + "@example.com", server.login(name, PASSWORD).get("email"));
	}

	@Test
	public void findUsernameMailsItToTheAddress() {
		String name = registerAndLogin();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_find_username).performClick();
		FindUsernameActivity find = start(login, FindUsernameActivity.class);
		// The padding is deliberate: the name must still arrive at the unpadded address.
		type(find, R.id.email, " " + name + "@example.com ");
		find.findViewById(R.id.btn_commit).performClick();
		// The confirming dialog appears only after the server has replied.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals(name, server.mailedTo(name + "@example.com"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(find::isFinishing);
	}

	@Test
	public void passwordIsResetWithTheMailedCode() {
		String name = registerAndLogin();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The username typed on the login screen is carried to the reset screen, as the next
		// assertion shows.
		type(login, R.id.login_username, name);
		login.findViewById(R.id.login_find_password).performClick();
		EditPasswordActivity reset = start(login, EditPasswordActivity.class);
		assertEquals(name, ((TextView) reset.findViewById(R.id.username_tv)).getText().toString());
		reset.findViewById(R.id.send_code).performClick();
		// The code is sent in the background; waiting for the mailbox avoids reading it too early.
		waitFor(() -> server.mailedTo(name + "@example.com") != null);
		// The mailed text is the code itself.
		type(reset, R.id.code, server.mailedTo(name + "@example.com"));
		EditText password = type(reset, R.id.password_new, "newpass9");
		type(reset, R.id.password_new_confirm, "newpass8");
		reset.findViewById(R.id.ok).performClick();
		// Unlike registration, the mismatch error appears on the new password field, not on the
		// confirmation field.
		assertEquals("两次输入的密码不一致", String.valueOf(password.getError()));
		type(reset, R.id.password_new_confirm, "newpass9");
		reset.findViewById(R.id.ok).performClick();
		waitFor(reset::isFinishing);
		// The new password logs in, and the next line shows that the old one no longer does.
		assertNotNull(server.login(name, "newpass9").get("token"));
		assertThrows(IllegalArgumentException.class, () -> server.login(name, PASSWORD));
	}

	@Test
	public void staleTokenLogsOutPausesActiveDownloadsAndOpensLogin() {
		registerAndLogin();
		// 5L << 20 is 5,242,880 bytes; the row is saved before the token goes bad, so the logout
		// finds it.
		DownloadTask task = new DownloadTask(null, "link", "", "v.mp4", "", "", 5L << 20, 1);
		long id = UploadDbManager.getInstance(RuntimeEnvironment.getApplication()).insertDownloadTask(task);
		// The server rejects this token, so the first authenticated request the activity makes
		// fails.
		UserInfo.getInstance().setToken("stale");
		Robolectric.buildActivity(FeedbackActivity.class).setup();
		// Logout clears the token to an empty string, not null.
		waitFor(() -> "".equals(UserInfo.getInstance().getToken()));
		assertEquals("", UserInfo.getInstance().getUid());
		assertEquals("登录已失效,请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals(2, (int) UploadDbManager.getInstance(RuntimeEnvironment.getApplication()).getDownloadTask(id).getState());
		// Login is started from the application context, so the intent is read from the
		// application's shadow.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	/**
	 * Returns the field so the test can read its error after a commit.
	 */
	static EditText type(android.app.Activity activity, int id, String text) {
		EditText edit = activity.findViewById(id);
		edit.setText(text);
		return edit;
	}

	/**
	 * Takes the next recorded launch from the queue, fails if it targets another class, and builds
	 * the target with that intent so its extras arrive.
	 */
	static <T extends android.app.Activity> T start(android.app.Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
