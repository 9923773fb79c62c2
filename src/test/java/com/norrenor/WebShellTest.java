package com.norrenor;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norrenor.activity.SettingActivity;
import com.norrenor.activity.UserActivity;
import com.norrenor.activity.WebViewActivity;
import com.norrenor.application.NorreNorApp;
import com.norrenor.util.ApiUtils;
import com.norrenor.util.AppState;
import com.norrenor.util.CryptoUtil;
import com.norrenor.util.StringUtils;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web shell: home page, WebView, bottom buttons, session sync, slide-out menu, share, head picture, nickname. */
public class WebShellTest extends AppTestBase {
	private static final String HOME = "http://www.webshop.example/wap2/";
	private ActivityController<WebViewActivity> shell;
	private WebViewActivity a;
	private NorreNorApp app;
	private WebView web;

	@Before
	public void reset() {
		AppState.userId = HOME;
		AppState.loggedIn = false;
		AppState.sessionExpired = false;
		AppState.notifyEnabled = false;
		AppState.cookieUrl = "";
		CookieManager.getInstance().removeAllCookie();
	}

	/** Opens the shell as the app's start does (or with the url extra) and waits for the config. */
	private void open(Intent intent) {
		shell = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
		a = shell.get();
		app = (NorreNorApp) a.getApplication();
		web = (WebView) a.findViewById(R.id.fashion_news_detail_info);
		waitFor(() -> app.mejustConfig != null);
	}

	private static JSONObject post(JSONObject params) throws Exception {
		HttpPost post = new HttpPost("http://shop.example/norreNorUser.php");
		post.setEntity(ApiUtils.buildMultipartEntity(params));
		return new JSONObject(ApiUtils.executePost(post));
	}

	/** A login made inside the web pages: its session cookie, then the shell comes back to the front. */
	private void webLogin(String sid) {
		CookieManager.getInstance().setCookie(AppState.cookieUrl, "user_sessionid=" + sid);
		shell.pause().resume();
	}

	/** A new account made the way the register screen makes it; returns its session. */
	private static String register(String phone, String password) throws Exception {
		post(new JSONObject().put("act", "send_vote").put("phone", phone).put("tag", "register"));
		return post(new JSONObject().put("act", "register").put("phone", phone).put("vote", server.lastCode(phone))
				.put("password", password)).getJSONObject("userinfo").getString("user_sessionid");
	}

	private static String newPhone() {
		return "137" + String.format("%08d", System.nanoTime() / 1000 % 100000000);
	}

	private String login() throws Exception {
		String phone = newPhone();
		webLogin(register(phone, "123456"));
		waitFor(() -> app.userConfig != null);
		return phone;
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		waitFor(() -> true);
	}

	private String url() {
		waitFor(() -> true);
		return shadowOf(web).getLastLoadedUrl();
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The phone's media scanner, which a camera intent with a file output asks about that file. */
	public static class MediaScanner extends ContentProvider {
		@Override public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void startOpensShopHomeWithWebViewSetUp() {
		open(null);
		assertEquals(HOME, url());
		assertTrue(web.getSettings().getUserAgentString().endsWith("WMejust/1.0"));
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertTrue(web.getSettings().getDomStorageEnabled());
		assertEquals("CustomWebViewClient", shadowOf(web).getWebViewClient().getClass().getSimpleName());
		assertTrue(shadowOf(web).getDownloadListener() != null);
		assertEquals(server.baseUrl(), AppState.cookieUrl);
	}

	@Test
	public void urlExtraOpensThatPage() {
		open(new Intent().putExtra("url", server.baseUrl() + "/goods?id=1"));
		assertEquals(server.baseUrl() + "/goods?id=1", url());
	}

	@Test
	public void bottomButtonsGoBackRefreshAndTelLinksDial() {
		open(null);
		shadowOf(web).pushEntryToHistory(HOME);
		shadowOf(web).pushEntryToHistory(server.baseUrl() + "/page/meal");
		click(R.id.img_web_back);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		click(R.id.img_web_refresh);
		assertEquals(1, shadowOf(web).getReloadInvocations());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086");
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.baseUrl() + "/page/news");
		assertEquals(server.baseUrl() + "/page/news", url());
	}

	@Test
	public void webSessionCookieBecomesAppUserWithHeader() throws Exception {
		open(null);
		String phone = login();
		assertEquals(phone, app.userConfig.user_name);
		assertEquals(phone, ((TextView) a.findViewById(R.id.text_view_header_login_on_slider)).getText().toString());
		assertEquals(0, a.findViewById(R.id.layout_header_login_on_slider).getVisibility());
		ImageView head = (ImageView) a.findViewById(R.id.iv_header_login_on_slider);
		shell.pause().resume(); // the header's image is set on resume
		waitFor(() -> ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 48); // the server's head.png
		// a page finish with no app user restores it from the cookie too
		app.userConfig = null;
		shadowOf(web).getWebViewClient().onPageFinished(web, HOME);
		waitFor(() -> app.userConfig != null);
	}

	@Test
	public void expiredSessionLogsInAgainWithSavedCredentials() throws Exception {
		open(null);
		String phone = newPhone(), typed = "abcdefghijklmn";
		// the account's password is what the stored value decodes to (the login screen's padding literals are blanked)
		register(phone, StringUtils.removeChars(typed));
		a.getSharedPreferences("user_info", 0).edit().putBoolean("remember", true).putString("user_name", phone)
				.putString("user_psd", StringUtils.swapSegments(CryptoUtil.insertPadding(CryptoUtil.md5(typed)))).commit();
		webLogin("0123456789abcdef0123456789abcdef"); // a session the server no longer knows: errorno 110
		waitFor(() -> AppState.sessionExpired);
		shell.pause().resume();
		waitFor(() -> app.userConfig != null);
		assertEquals(phone, app.userConfig.user_name);
		assertFalse(AppState.sessionExpired);
		assertEquals("\u8fde\u63a5\u6210\u529f", ShadowToast.getTextOfLatestToast());
		assertTrue(CookieManager.getInstance().getCookie(AppState.cookieUrl).contains(app.userConfig.user_sessionid));
	}

	@Test
	public void slideOutMenuEntries() throws Exception {
		open(null);
		String base = server.baseUrl();
		click(R.id.text_view_header_login_off_slider);
		assertEquals(UserActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		EditText search = (EditText) a.findViewById(R.id.edit_text_search_slider);
		search.setText("tea");
		click(R.id.img_search_button_slider);
		assertEquals(base + "/search?type=goods&keywords=tea", url());
		click(R.id.text_view_shop_slider);
		assertEquals(a.getString(R.string.home_input_shop_name), search.getHint().toString());
		click(R.id.img_search_button_slider);
		assertEquals(base + "/search?type=shop&keywords=tea", url());
		click(R.id.text_view_comm_slider);
		click(R.id.img_search_button_slider);
		assertEquals(base + "/search?type=community&keywords=tea", url());
		click(R.id.text_view_goods_slider);
		assertEquals(a.getString(R.string.home_input_goods_name), search.getHint().toString());
		click(R.id.text_view_meal_page_slider);
		assertEquals(base + "/page/meal", url());
		assertEquals(a.getString(R.string.slider_meal), ((TextView) a.findViewById(R.id.text_view_homepage_title_top_layout)).getText().toString());
		click(R.id.text_view_home_page_slider);
		assertEquals(HOME, url());
		click(R.id.text_view_open_shop_page_slider);
		assertEquals(base + "/page/supplier_download", url());
		click(R.id.text_view_more_page_slider);
		assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// the supplier app, once installed, is started instead of its download page
		PackageInfo supplier = new PackageInfo();
		supplier.packageName = "com.mejust.supplier";
		shadowOf(a.getPackageManager()).installPackage(supplier);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.mejust.supplier";
		launcher.activityInfo.name = "com.mejust.supplier.Main";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.mejust.supplier"), launcher);
		click(R.id.text_view_open_shop_page_slider);
		assertEquals("com.mejust.supplier.Main", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// logged on: person centre, cart, log out
		login();
		click(R.id.text_view_person_center_slider);
		assertEquals(base + "/page/user_center", url());
		click(R.id.text_view_person_cart_slider);
		assertEquals(base + "/page/cart", url());
		click(R.id.text_view_person_logon_out_slider);
		assertNull(app.userConfig);
		assertEquals(0, a.findViewById(R.id.layout_header_login_off_slider).getVisibility());
		assertFalse(a.getSharedPreferences("user_info", 0).getBoolean("remember", true));
	}

	@Test
	public void shareSendsServerTextToChooserOrWechat() {
		open(null);
		shadowOf(web).pushEntryToHistory(server.baseUrl() + "/goods?id=1");
		click(R.id.img_web_share);
		assertTrue(popup().isShowing());
		popup().getContentView().findViewById(R.id.layout_share).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.endsWith(server.baseUrl() + "/goods?id=1"));
		click(R.id.img_web_share);
		popup().getContentView().findViewById(R.id.layout_friend_circle).performClick();
		waitFor(() -> "\u672a\u5b89\u88c5\u5fae\u4fe1".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void headPictureFromPhotoOrCameraIsUploadedAndSet() throws Exception {
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		open(null);
		login();
		click(R.id.iv_header_login_on_slider);
		popup().getContentView().findViewById(R.id.mejust_from_camera).performClick();
		ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
		ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(1007, crop.requestCode);
		click(R.id.iv_header_login_on_slider);
		popup().getContentView().findViewById(R.id.mejust_from_photo).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picked = new File(((Uri) pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
		waitFor(() -> app.userConfig.head_image.contains("/upload/"));
		String sid = app.userConfig.user_sessionid;
		assertEquals(app.userConfig.head_image, post(new JSONObject().put("act", "user_config").put("user_sessionid", sid))
				.getJSONObject("userinfo").getString("head_image"));
		ImageView head = (ImageView) a.findViewById(R.id.iv_header_login_on_slider);
		waitFor(() -> ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() != 64); // no longer the placeholder
	}

	@Test
	public void tappingOwnNameOpensNicknamePopupThatSetsNickname() throws Exception {
		open(null);
		click(R.id.text_view_header_login_on_slider); // logged off: nothing opens
		assertNull(popup());
		String phone = login();
		click(R.id.text_view_header_login_on_slider);
		assertTrue(popup().isShowing());
		EditText nick = (EditText) popup().getContentView().findViewById(R.id.edit_text_home_pop_nick_name);
		popup().getContentView().findViewById(R.id.button_home_pop_nick_name).performClick();
		assertEquals(a.getString(R.string.tips_set_nick_name), ShadowToast.getTextOfLatestToast());
		nick.setText("\u79be\u82d7");
		popup().getContentView().findViewById(R.id.button_home_pop_nick_name).performClick();
		waitFor(() -> !popup().isShowing());
		assertEquals("\u79be\u82d7", post(new JSONObject().put("act", "query_nickname").put("phones", phone))
				.getJSONArray("nickname_list").getJSONObject(0).getString("nickname"));
	}
}
