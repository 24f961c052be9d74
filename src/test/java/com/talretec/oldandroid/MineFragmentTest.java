/*
 * Exercises the account tab of the home screen. Before each test a newly registered user logs in,
 * the mine tab is selected, and the test waits until the fragment's view shows 普通用户. Each test
 * then clicks one item, takes the activity that click launched from AccountTest.start, fills it in
 * and checks the outcome on the server, in UserInfo and on the tab. When the tab must refresh
 * after a child screen closes, the child's result is handed to home by hand through receiveResult,
 * because each screen is built as its own activity.
 */
package com.talretec.oldandroid;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talretec.oldandroid.activity.AuthEmailActivity;
import com.talretec.oldandroid.activity.ChooseContentActivity;
import com.talretec.oldandroid.activity.EditAvatarActivity;
import com.talretec.oldandroid.activity.EditNicknameActivity;
import com.talretec.oldandroid.activity.FeedbackActivity;
import com.talretec.oldandroid.activity.HomeActivity;
import com.talretec.oldandroid.activity.LoginActivity;
import com.talretec.oldandroid.activity.RegisterVipActivity;
import com.talretec.oldandroid.activity.SettingActivity;
import com.talretec.oldandroid.activity.ShopActivity;
import com.talretec.oldandroid.activity.WebActivity;
import com.talretec.oldandroid.api.Limits;
import com.talretec.oldandroid.fragment.MineFragment;
import com.talretec.oldandroid.photo.TeaCrypto;
import com.talretec.oldandroid.prefs.UserInfo;
import com.talretec.oldandroid.view.HttpImageView;
import com.talretec.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MineFragmentTest extends AppTest {
	/**
	 * Set in openMineTab and shared by every test. The tests click items in mine and replay child
	 * results to home.
	 */
	private HomeActivity home;
	private View mine;
	/**
	 * The name returned by registerAndLogin, used to look up this account's data on the server.
	 */
	private String user;

	@Before
	public void openMineTab() {
		user = registerAndLogin();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.mine).performClick();
		// The tab switch is checked by the fragment held in R.id.content. Reading its view before
		// then would get the previous fragment's view.
		waitFor(() -> home.getFragmentManager().findFragmentById(R.id.content) instanceof MineFragment);
		mine = home.getFragmentManager().findFragmentById(R.id.content).getView();
		// Waiting for this label ensures the user's data has reached the view before any test
		// clicks an item.
		waitFor(() -> texts(mine).contains("普通用户"));
	}

	@Test
	public void nicknameEditShowsOnTheMineTab() {
		mine.findViewById(R.id.item_nickname).performClick();
		EditNicknameActivity edit = AccountTest.start(home, EditNicknameActivity.class);
		((EditText) edit.findViewById(R.id.nickname)).setText("新昵称");
		edit.findViewById(R.id.ok).performClick();
		waitFor(edit::isFinishing);
		assertEquals("新昵称", ((TextView) mine.findViewById(R.id.text_nickname)).getText().toString());
		// Both the visible tab and the stored UserInfo must carry the new nickname.
		assertEquals("新昵称", UserInfo.getInstance().getNickname());
	}

	@Test
	public void avatarIsUploadedEncryptedAndShown() throws Exception {
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
		// A blank 30×21 PNG in the cache directory acts as the picked image. Its exact bytes are
		// later compared with the decrypted upload.
		ImageIO.write(new BufferedImage(30, 21, BufferedImage.TYPE_INT_RGB), "png", picture);
		mine.findViewById(R.id.item_avatar).performClick();
		EditAvatarActivity edit = AccountTest.start(home, EditAvatarActivity.class);
		Intent chooser = shadowOf(edit).getNextStartedActivity();
		assertEquals(ChooseContentActivity.class.getName(), chooser.getComponent().getClassName());
		// The avatar flow asks the chooser for at most one picture.
		assertEquals(1, chooser.getIntExtra("max_picture_count", 0));
		ArrayList<String> paths = new ArrayList<>(List.of(picture.getPath()));
		// Delivers the chooser's result the way the picker would, as a single path in the "paths"
		// list.
		shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("paths", paths));
		waitFor(edit::isFinishing);

		String avatar = UserInfo.getInstance().getAvatar();
		assertTrue(avatar, avatar.startsWith(server.websiteUrl() + "img/"));
		byte[] stored = new URL(avatar).openStream().readAllBytes();
		// The server holds the encrypted bytes. Decrypting them with this key and
		// Limits.TEA_ROUNDS must give back the original PNG byte for byte.
		byte[] plain = new TeaCrypto("KV4EDcCTCmeMwE8a".getBytes(), Limits.TEA_ROUNDS).decryptBytesStream(stored);
		assertArrayEquals(Files.readAllBytes(picture.toPath()), plain);
		// The server's login response carries the same URL, so it was saved on the account. The
		// tab's image view must also point at it.
		assertEquals(avatar, server.login(user, PASSWORD).get("avatar"));
		assertEquals(avatar, ((HttpImageView) mine.findViewById(R.id.image_avatar)).getImageURL());
	}

	@Test
	public void vipApplicationShowsThePendingState() {
		assertTrue(texts(mine).contains("申请会员"));
		mine.findViewById(R.id.item_vip).performClick();
		// Peeking keeps the intent queued for the start call below, while keeping a reference so
		// the result can be replayed to home later.
		Intent request = shadowOf(home).peekNextStartedActivity();
		RegisterVipActivity vip = AccountTest.start(home, RegisterVipActivity.class);
		waitFor(() -> texts(vip).contains("永久会员"));
		vip.findViewById(R.id.register_vip_buy).performClick();
		assertEquals(server.websiteUrl() + "vip.html", shadowOf(vip).getNextStartedActivity().getStringExtra("url"));
		vip.findViewById(R.id.register_vip_apply1).performClick();
		waitFor(vip::isFinishing);
		// Applying ends the screen with RESULT_OK. Only when that result reaches home does the tab
		// reload and show the pending state and the reapply label.
		assertEquals(Activity.RESULT_OK, shadowOf(vip).getResultCode());
		shadowOf(home).receiveResult(request, Activity.RESULT_OK, null);
		waitFor(() -> texts(mine).contains("待审核会员"));
		assertTrue(texts(mine).contains("重新申请"));
	}

	@Test
	public void shopListsTheServersItemsAndOpensALink() {
		mine.findViewById(R.id.item_shop).performClick();
		ShopActivity shop = AccountTest.start(home, ShopActivity.class);
		ListView list = shop.findViewById(R.id.shop_list);
		// The server serves three shop items. The next wait checks their names, a formatted price
		// and a source label.
		waitFor(() -> list.getAdapter().getCount() == 3);
		waitFor(() -> texts(shop).containsAll(List.of("机械键盘", "¥288.00", "淘宝", "手机支架")));
		// Clicking position 1, the second row, opens WebActivity on that item's page, shop/1.html.
		list.performItemClick(null, 1, 1);
		Intent web = shadowOf(shop).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(server.websiteUrl() + "shop/1.html", web.getStringExtra("url"));
	}

	@Test
	public void emailIsVerifiedWithTheMailedCode() {
		String email = user + "@mail.example.org";
		// This prompt appears only while the account's email is unverified.
		waitFor(() -> texts(mine).contains("请尽快认证"));
		mine.findViewById(R.id.item_auth_email).performClick();
		Intent request = shadowOf(home).peekNextStartedActivity();
		AuthEmailActivity auth = AccountTest.start(home, AuthEmailActivity.class);
		((EditText) auth.findViewById(R.id.email)).setText(email);
		auth.findViewById(R.id.send_code).performClick();
		// The server records the code it mails to each address. The test polls until sending has
		// happened, then types that code back.
		waitFor(() -> server.mailedTo(email) != null);
		((EditText) auth.findViewById(R.id.code)).setText(server.mailedTo(email));
		auth.findViewById(R.id.btn_commit).performClick();
		waitFor(auth::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		shadowOf(home).receiveResult(request, Activity.RESULT_OK, null);
		waitFor(() -> texts(mine).contains(email));
	}

	@Test
	public void feedbackReachesTheServerWithTheAccountsEmail() {
		mine.findViewById(R.id.item_feedback).performClick();
		FeedbackActivity feedback = AccountTest.start(home, FeedbackActivity.class);
		waitFor(() -> !feedback.findViewById(R.id.email).isShown());
		((EditText) feedback.findViewById(R.id.content_et)).setText("  下载太慢  ");
		feedback.findViewById(R.id.btn_commit).performClick();
		waitFor(feedback::isFinishing);
		// The server keeps feedback from every account, so this user's entry is picked by
		// username.
		Map<String, String> sent = server.feedbacks().stream().filter(f -> user.equals(f.get("username"))).findFirst().get();
		assertEquals("下载太慢", sent.get("content"));
		assertEquals(user + "@example.com", sent.get("email"));
	}

	@Test
	public void helpAndCustomItemOpenTheirPages() {
		mine.findViewById(R.id.item_help_center).performClick();
		WebActivity help = AccountTest.start(home, WebActivity.class);
		assertEquals(server.websiteUrl() + "help.html", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());

		// The custom item's label comes from the server. The test waits for it, and the opened
		// page takes that label as its title.
		waitFor(() -> texts(mine).contains("会员福利"));
		mine.findViewById(R.id.item_custom).performClick();
		WebActivity custom = AccountTest.start(home, WebActivity.class);
		assertEquals(server.websiteUrl() + "vip.html", shadowOf((WebView) custom.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals("会员福利", custom.getTitle().toString());
	}

	@Test
	public void settingsClearTheNetdiskLoginAndLogOut() {
		mine.findViewById(R.id.item_setting).performClick();
		SettingActivity settings = AccountTest.start(home, SettingActivity.class);
		String netdisk = server.netdiskLoginUrl();
		// Plants a netdisk login cookie so that the clear action has something to remove.
		CookieManager.getInstance().setCookie(netdisk, StandInServer.NETDISK_COOKIE + "=" + server.netdiskLogin());
		settings.findViewById(R.id.setting_item_clear_netdisk).performClick();
		assertNull(CookieManager.getInstance().getCookie(netdisk));
		assertEquals("网盘登录已清除", ShadowToast.getTextOfLatestToast());

		settings.findViewById(R.id.setting_item_logout).performClick();
		// Logging out finishes both the home and settings screens and empties the token. It then
		// starts LoginActivity through the application context.
		assertTrue(home.isFinishing());
		assertTrue(settings.isFinishing());
		assertEquals("", UserInfo.getInstance().getToken());
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
	}
}
