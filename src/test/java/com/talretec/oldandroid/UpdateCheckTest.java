/*
 * Tests the update check HomeActivity runs once a user is logged in. The server's offerUpdate sets
 * the offered version, the forced flag and the message. An optional update shows the message bar
 * and a cancelable dialog, and its positive button starts ApkDownloadService. That service saves
 * the apk in the temp dir and starts an install intent with a content URI. A forced update's
 * dialog cannot be dismissed. The After method withdraws the offer so it does not carry into other
 * tests.
 */
package com.talretec.oldandroid;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.talretec.oldandroid.activity.HomeActivity;
import com.talretec.oldandroid.cache2.DownloadStorage;
import com.talretec.oldandroid.prefs.LinkConfig;
import com.talretec.oldandroid.service.ApkDownloadService;
import com.talretec.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateCheckTest extends AppTest {
	@After
	public void withdrawUpdate() {
		server.offerUpdate(null, false, null);
	}

	@Test
	public void offeredUpdateShowsTheMessageAndItsDialogWhoseButtonDownloadsAndInstallsTheApk() throws Exception {
		server.offerUpdate("99.0", false, "今晚维护");
		HomeActivity home = start();
		waitFor(() -> home.findViewById(R.id.system_msg).isShown());
		assertEquals("今晚维护", ((TextView) home.findViewById(R.id.tip_msg)).getText().toString());
		// Closing the message bar hides only the bar and leaves the update dialog showing.
		home.findViewById(R.id.close_btn).performClick();
		assertEquals(View.GONE, home.findViewById(R.id.system_msg).getVisibility());

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).isCancelable());
		assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Dialog button handling runs through the main looper, so the looper must be idled before
		// the dialog can be seen closed.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		Intent intent = shadowOf(home).getNextStartedService();
		assertEquals(ApkDownloadService.class.getName(), intent.getComponent().getClassName());

		// The service names the file app_ plus the version plus .apk, so 99.0 gives app_99.0.apk
		// holding the body the server sends for that version.
		Service service = runService(intent);
		File apk = new File(DownloadStorage.getInstance().getTempDir(), "app_99.0.apk");
		assertEquals("stand-in apk 99.0", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
		Intent install = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent grants read access to a content URI. Querying that URI must report
		// the apk's own name and size, which ties the shared URI to the downloaded file.
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("content", install.getData().getScheme());
		try (Cursor shared = service.getContentResolver().query(install.getData(), null, null, null, null)) {
			assertTrue(shared.moveToFirst());
			assertEquals(apk.getName(), shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(apk.length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
		}

		// A second run with url and version rewritten to 98.0 must leave no 98.0 file behind and
		// start no install.
		intent.putExtra("url", intent.getStringExtra("url").replace("99.0", "98.0")).putExtra("version", "98.0");
		service = runService(intent);
		assertFalse(new File(DownloadStorage.getInstance().getTempDir(), "app_98.0.apk").exists());
		assertNull(shadowOf(service).getNextStartedActivity());
	}

	@Test
	public void forcedUpdateCannotBeDismissed() {
		server.offerUpdate("99.0", true, null);
		HomeActivity home = start();
		// The dialog appears only after the check's reply arrives, so the test polls for it.
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(shadowOf(dialog).isCancelable());
		// A forced update hides the negative button. With no message set, the message bar stays
		// hidden as well.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.system_msg).getVisibility());
	}

	@Test
	public void linkConfigFromTheCheckIsKeptEvenWithoutAnUpdate() {
		// Setting need-login to 0 first lets the test see the check overwrite it with 1.
		LinkConfig.getInstance().setNeedLogin(0);
		HomeActivity home = start();
		// Waits until the stored login URL equals the server's. That shows the reply was applied
		// even though no dialog or message follows.
		waitFor(() -> server.netdiskLoginUrl().equals(LinkConfig.getInstance().getLoginUrl()));
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(View.GONE, home.findViewById(R.id.system_msg).getVisibility());
		assertEquals(1, LinkConfig.getInstance().getNeedLogin());
	}

	private HomeActivity start() {
		loginAs(StandInServer.USER);
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** Runs the IntentService as the system does and waits until it stops itself. */
	private static Service runService(Intent intent) {
		// startCommand passes flags 0 and start id 1. The wait then polls until the IntentService
		// reports it stopped itself.
		Service service = Robolectric.buildService(ApkDownloadService.class, intent).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		return service;
	}
}
