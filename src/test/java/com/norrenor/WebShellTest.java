/*
 * Drives the main web shell, its Settings screen and the update paths against the test server.
 * reset puts the shared AppState fields and the cookie store back before each test, since the
 * shell reads them as it starts and resumes; open builds the shell and waits until the application
 * holds the config fetched at start. Logging in is done as a web page would do it: a
 * user_sessionid cookie is written for AppState.cookieUrl and the shell is paused and resumed,
 * after which the app's userConfig is filled from the server. Assertions read the web view's last
 * loaded URL, the next started intent, the latest popup, dialog or toast, and the server's own
 * records through shopPost. The update tests finish a download through the shadow DownloadManager,
 * using the id and file name the app keeps in the default preferences.
 */
package com.norrenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.norrenor.activity.BaseFragmentActivity;
import com.norrenor.activity.CaptureActivity;
import com.norrenor.activity.GamesActivity;
import com.norrenor.activity.SettingActivity;
import com.norrenor.activity.UserActivity;
import com.norrenor.activity.WebViewActivity;
import com.norrenor.application.NorreNorApp;
import com.norrenor.util.AppState;
import com.norrenor.util.AppUpdater;
import com.norrenor.util.CryptoUtil;
import com.norrenor.util.StringUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.HashMap;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The web shell: home page, buttons, session, menu, share, head picture, nickname; its settings and updates. */
public class WebShellTest extends AppTestBase {
	/**
	 * The home each test starts from; the shadow web view only records loaded URLs, so this host
	 * is never contacted.
	 */
	private static final String HOME = "http://www.webshop.example/wap2/";
	/**
	 * The controller is kept so tests can pause and resume the shell, which is when it reads
	 * cookies and pending pages.
	 */
	private ActivityController<WebViewActivity> shell;
	private WebViewActivity a;
	private NorreNorApp app;
	private WebView web;

	/**
	 * AppState fields are static and read by the shell on start and resume, so every test begins
	 * from the same values.
	 */
	@Before
	public void reset() {
		AppState.homeUrl = HOME;
		AppState.loadHomeUrl = false;
		AppState.sessionExpired = false;
		AppState.notifyEnabled = false;
		// Removing cookies keeps a session from an earlier test from turning into a logged-in
		// user.
		CookieManager.getInstance().removeAllCookie();
	}

	/** Opens the shell as the app's start does and waits for the config. */
	private void open(Intent intent) {
		shell = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
		a = shell.get();
		app = (NorreNorApp) a.getApplication();
		web = (WebView) a.findViewById(R.id.fashion_news_detail_info);
		// The shell fetches this config as it starts, and several of its actions use it, so tests
		// begin only once it is set.
		waitFor(() -> app.mejustConfig != null);
	}

	/** A login inside the web pages leaves its cookie; then the shell is resumed. */
	private void webLogin(String sid) {
		CookieManager.getInstance().setCookie(AppState.cookieUrl, "user_sessionid=" + sid);
		// Pausing and resuming is what makes the shell read the cookie and load the user for that
		// session.
		shell.pause().resume();
	}

	private static String newPhone() {
		// "137" plus eight digits from the microsecond clock, zero-padded: nanoTime
		// 1234567890123000 gives 1234567890123, then 67890123, so "13767890123"; each call gives a
		// fresh account number.
		return "137" + String.format("%08d", System.nanoTime() / 1000 % 100000000);
	}

	private String login() throws Exception {
		String phone = newPhone();
		webLogin(newAccount(phone, "123456"));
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

	private static String started(Activity from) {
		// Consumes the intent, so repeated calls see each started screen in turn.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	private static String sharedText(Activity from) {
		Intent chooser = shadowOf(from).getNextStartedActivity();
		// Sharing goes through a chooser, and the text lies in the intent wrapped inside it.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void startOpensShopHomeOrUrlExtraWithWebViewSetUp() {
		open(null);
		// Without a "url" extra the shell loads the home set in reset.
		assertEquals(HOME, url());
		android.os.PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		shell.pause().resume().pause(); // the screen may sleep while the shell is away
		// The wake lock taken on resume is released on pause and taken again on the next resume.
		assertFalse(lock.isHeld());
		shell.resume();
		assertTrue(lock.isHeld());
		// The user agent ends with a fixed app tag, and JavaScript and DOM storage are on for the
		// shop pages.
		assertTrue(web.getSettings().getUserAgentString().endsWith("WMejust/1.0"));
		assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
		assertEquals("CustomWebViewClient", shadowOf(web).getWebViewClient().getClass().getSimpleName());
		// The cookie URL is the server base URL, the same one the login cookie is written for.
		assertEquals(server.baseUrl(), AppState.cookieUrl);
		// A "url" extra replaces the home page as the first page loaded.
		open(new Intent().putExtra("url", server.baseUrl() + "/goods?id=1")); // as the native home sends it
		assertEquals(server.baseUrl() + "/goods?id=1", url());
	}

	@Test
	public void bottomButtonsGoBackRefreshAndTelLinksDial() {
		open(null);
		// Three history entries let the back button go back twice before history runs out.
		shadowOf(web).pushEntryToHistory(HOME);
		shadowOf(web).pushEntryToHistory(server.baseUrl() + "/page/meal");
		shadowOf(web).pushEntryToHistory(server.baseUrl() + "/page/news");
		click(R.id.img_web_back);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		click(R.id.img_web_back);
		assertEquals(2, shadowOf(web).getGoBackInvocations());
		click(R.id.img_web_back); // no history left: the screen's back policy instead
		assertEquals(2, shadowOf(web).getGoBackInvocations());
		click(R.id.img_web_refresh);
		assertEquals(1, shadowOf(web).getReloadInvocations());
		// A tel: link is handed to the dialler instead of being loaded.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086");
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
		// Any other URL is loaded in the web view itself.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.baseUrl() + "/page/news");
		assertEquals(server.baseUrl() + "/page/news", url());
	}

	@Test
	public void webSessionCookieBecomesAppUserWithHeader() throws Exception {
		open(null);
		String phone = login();
		assertEquals(phone, app.userConfig.user_name);
		assertEquals(phone, ((TextView) a.findViewById(R.id.text_view_header_login_on_slider)).getText().toString());
		// 0 is View.VISIBLE: the logged-on header is shown.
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
		newAccount(phone, StringUtils.removeChars(typed));
		a.getSharedPreferences("user_info", 0).edit().putBoolean("remember", true).putString("user_name", phone)
				.putString("user_psd", StringUtils.swapSegments(CryptoUtil.insertPadding(CryptoUtil.md5(typed)))).commit();
		webLogin("0123456789abcdef0123456789abcdef"); // a session the server no longer knows: errorno 110
		// The shell marks the session as expired when the server rejects it.
		waitFor(() -> AppState.sessionExpired);
		// The resume is what starts the new login with the remembered name and password; it then
		// clears the flag.
		shell.pause().resume();
		waitFor(() -> app.userConfig != null);
		assertEquals(phone, app.userConfig.user_name);
		assertFalse(AppState.sessionExpired);
		assertEquals("\u8fde\u63a5\u6210\u529f", toast());
	}

	@Test
	public void slideOutMenuEntries() throws Exception {
		open(null);
		String base = server.baseUrl();
		// While logged off the header opens the login screen.
		click(R.id.text_view_header_login_off_slider);
		assertEquals(UserActivity.class.getName(), started(a));
		EditText search = (EditText) a.findViewById(R.id.edit_text_search_slider);
		search.setText("tea");
		click(R.id.img_search_button_slider);
		// The search type follows the selected tab; goods is the default.
		assertEquals(base + "/search?type=goods&keywords=tea", url());
		click(R.id.text_view_shop_slider);
		// Choosing the shop tab changes the hint and keeps the typed keyword.
		assertEquals(a.getString(R.string.home_input_shop_name), search.getHint().toString());
		click(R.id.img_search_button_slider);
		assertEquals(base + "/search?type=shop&keywords=tea", url());
		click(R.id.text_view_comm_slider);
		click(R.id.img_search_button_slider);
		assertEquals(base + "/search?type=community&keywords=tea", url());
		search.setText("green tea & milk");
		click(R.id.img_search_button_slider);
		// Spaces and "&" are encoded, so the keyword comes back whole from the query string.
		assertEquals("green tea & milk", Uri.parse(url()).getQueryParameter("keywords"));
		click(R.id.text_view_meal_page_slider);
		assertEquals(base + "/page/meal", url());
		// Menu pages also set the title bar to the entry's name.
		assertEquals(a.getString(R.string.slider_meal), ((TextView) a.findViewById(R.id.text_view_homepage_title_top_layout)).getText().toString());
		click(R.id.text_view_home_page_slider);
		assertEquals(HOME, url());
		click(R.id.text_view_open_shop_page_slider);
		// The open-shop entry shows a download page while the supplier app is missing.
		assertEquals(base + "/page/supplier_download", url());
		// the supplier app, once installed, is started instead of its download page
		PackageInfo supplier = new PackageInfo();
		supplier.packageName = "com.mejust.supplier";
		// Installs the package and a launcher activity for it, so a launch intent for that package
		// resolves.
		shadowOf(a.getPackageManager()).installPackage(supplier);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.mejust.supplier";
		launcher.activityInfo.name = "com.mejust.supplier.Main";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.mejust.supplier"), launcher);
		click(R.id.text_view_open_shop_page_slider);
		assertEquals("com.mejust.supplier.Main", started(a));
		// logged on: person centre, cart, log out
		login();
		click(R.id.text_view_person_center_slider);
		assertEquals(base + "/page/user_center", url());
		click(R.id.text_view_person_cart_slider);
		assertEquals(base + "/page/cart", url());
		assertEquals(a.getString(R.string.slider_person_cart), ((TextView) a.findViewById(R.id.text_view_homepage_title_top_layout)).getText().toString());
		click(R.id.text_view_person_logon_out_slider);
		// Logging out clears the user, shows the logged-off header again, and clears the
		// remembered login.
		assertNull(app.userConfig);
		assertEquals(0, a.findViewById(R.id.layout_header_login_off_slider).getVisibility());
		assertFalse(a.getSharedPreferences("user_info", 0).getBoolean("remember", true));
	}

	@Test
	public void shareSendsServerTextToChooserOrWechat() {
		open(null);
		// The share text ends with the URL of the page now shown, the top history entry.
		shadowOf(web).pushEntryToHistory(server.baseUrl() + "/goods?id=1");
		click(R.id.img_web_share);
		assertTrue(popup().isShowing());
		popup().getContentView().findViewById(R.id.layout_share).performClick();
		// The share text comes from the server, so the chooser starts only after the reply.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertTrue(sharedText(a).endsWith(server.baseUrl() + "/goods?id=1"));
		click(R.id.img_web_share);
		// The friend-circle entry needs a messaging app that is not installed here, so it only
		// shows a toast.
		popup().getContentView().findViewById(R.id.layout_friend_circle).performClick();
		waitFor(() -> "\u672a\u5b89\u88c5\u5fae\u4fe1".equals(toast()));
	}

	@Test
	public void headPictureFromPhotoOrCameraIsUploadedAndSet() throws Exception {
		// skips the platform's media scan of the camera's file, which needs the phone's media provider
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 30;
		open(null);
		login();
		click(R.id.iv_header_login_on_slider);
		popup().getContentView().findViewById(R.id.mejust_from_camera).performClick();
		// The camera entry asks for a photo first.
		ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// Once the photo is taken, it is passed on to the crop screen with request code 1007.
		shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
		ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(1007, crop.requestCode);
		click(R.id.iv_header_login_on_slider);
		// The photo entry asks for a picture and names an output file in EXTRA_OUTPUT; the test
		// writes a 40×40 JPEG there as the picked photo.
		popup().getContentView().findViewById(R.id.mejust_from_photo).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picked = new File(((Uri) pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
		// After the upload, the user's head image is a path under /upload/, and the server holds
		// the same value.
		waitFor(() -> app.userConfig.head_image.contains("/upload/"));
		assertEquals(app.userConfig.head_image, shopPost(new JSONObject().put("act", "user_config").put("user_sessionid",
				app.userConfig.user_sessionid)).getJSONObject("userinfo").getString("head_image"));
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
		// With the field empty, a toast asks for a nickname and the popup stays open.
		popup().getContentView().findViewById(R.id.button_home_pop_nick_name).performClick();
		assertEquals(a.getString(R.string.tips_set_nick_name), toast());
		nick.setText("\u79be\u82d7");
		popup().getContentView().findViewById(R.id.button_home_pop_nick_name).performClick();
		// The popup closes only after the server has accepted the nickname.
		waitFor(() -> !popup().isShowing());
		// The server's nickname lookup by phone confirms the change was stored.
		assertEquals("\u79be\u82d7", shopPost(new JSONObject().put("act", "query_nickname").put("phones", phone))
				.getJSONArray("nickname_list").getJSONObject(0).getString("nickname"));
	}

	/** Settings: "more" in the shell's slide-out menu. */
	private SettingActivity openSettings() {
		open(null);
		click(R.id.text_view_more_page_slider);
		return follow(a, SettingActivity.class);
	}

	/**
	 * Presses a dialog's positive button, then waits so that work started by the press can run.
	 */
	private static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** DownloadManager ends the update download (the file where it puts it) and broadcasts that. */
	private static void completeDownload(BaseFragmentActivity a, int status) throws Exception {
		DownloadManager dm = (DownloadManager) a.getSystemService(DownloadManager.class);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// -1 means no id was stored.
		long id = prefs.getLong(BaseFragmentActivity.downloadIdKey, -1);
		((ShadowDownloadManager.ShadowRequest) Shadow.extract(shadowOf(dm).getRequest(id))).setStatus(status);
		File apk = new File(Environment.getExternalStorageDirectory(), "download/" + prefs.getString("name", null));
		apk.getParentFile().mkdirs();
		apk.createNewFile();
		a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		waitFor(() -> true);
	}

	@Test
	public void settingsEntriesShareAboutScanGamesAndPages() {
		SettingActivity s = openSettings();
		String base = server.baseUrl();
		s.findViewById(R.id.layout_icon_share_setting).performClick();
		// The share entry sends the app download page's URL.
		assertTrue(sharedText(s).endsWith(base + "/page/app_download"));
		s.findViewById(R.id.layout_icon_about_setting).performClick();
		// The about entry shows the installed version name in a dialog.
		assertEquals("\u7248\u672c\u53f7\uff1a1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		s.findViewById(R.id.layout_icon_take_pic_setting).performClick();
		// Scanning is started for a result, so the capture screen can report back to Settings.
		assertEquals(CaptureActivity.class.getName(), shadowOf(s).getNextStartedActivityForResult().intent.getComponent().getClassName());
		s.findViewById(R.id.layout_icon_game_setting).performClick();
		assertEquals(GamesActivity.class.getName(), started(s));
		int[] ids = {R.id.layout_icon_cloud_page, R.id.layout_icon_fashion_page, R.id.layout_icon_community_page, R.id.layout_icon_promote_page};
		String[] pages = {"/page/brand_shops", "/page/news", "/page/communities", "/page/newest_goods"};
		for (int i = 0; i < ids.length; i++) {
			// Each page entry finishes Settings, so a fresh Settings is built for each one.
			SettingActivity page = Robolectric.buildActivity(SettingActivity.class).setup().get();
			page.findViewById(ids[i]).performClick();
			assertTrue(page.isFinishing());
			shell.pause().resume(); // the shell is back in front and opens the page
			assertEquals(base + pages[i], url());
		}
	}

	@Test
	public void updateCheckNewestAndNetworkErrorAreToasted() throws Exception {
		SettingActivity s = openSettings();
		// Installed version 2 equals the server's version, so the check reports that the app is up
		// to date.
		shadowOf(s.getPackageManager()).getInternalMutablePackageInfo("com.norrenor").versionCode = 2;
		s.findViewById(R.id.layout_icon_update_setting).performClick();
		waitFor(() -> "\u60a8\u7684\u5ba2\u6237\u7aef\u5df2\u7ecf\u662f\u6700\u65b0\u7248\u672c\u3002".equals(toast()));
		// The socket closes on leaving the block, leaving a port that refuses connections, so the
		// next check fails with the network toast.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("norrenor.server", "http://127.0.0.1:" + closed.getLocalPort());
		}
		s.findViewById(R.id.layout_icon_update_setting).performClick();
		waitFor(() -> "\u8bf7\u68c0\u67e5\u7f51\u7edc\uff0c\u4ece\u65b0\u5c1d\u8bd5\uff01".equals(toast()));
		ShadowToast.reset(); // a reply without the version fields says so too
		// Hands Settings an update reply of type 2 directly, carrying an empty JSON object.
		s.handleMessage(2, android.os.Message.obtain(null, 2, "{}"));
		assertEquals("\u8bf7\u68c0\u67e5\u7f51\u7edc\uff0c\u4ece\u65b0\u5c1d\u8bd5\uff01", toast());
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		SettingActivity s = openSettings();
		s.findViewById(R.id.layout_icon_update_setting).performClick();
		// The dialog offering the newer version is titled with its version name.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("\u6674\u79be2.0.0", shadowOf(d).getTitle().toString());
		// Accepting starts the download and toasts its start.
		ok(d);
		assertEquals("\u6674\u79be2.0.0\u5f00\u59cb\u4e0b\u8f7d\u3002", toast());
		// remember is set here so the check below can show that installing clears it.
		s.getSharedPreferences("user_info", 0).edit().putBoolean("remember", true).commit();
		// A successful download starts the package installer for the file named after the version.
		completeDownload(s, DownloadManager.STATUS_SUCCESSFUL);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getDataString().endsWith("/download/\u6674\u79be2.0.0.apk"));
		assertFalse(s.getSharedPreferences("user_info", 0).contains("remember"));
	}

	@Test
	public void reminderOnShellOpenStartsDownloadAndFailureClearsIt() throws Exception {
		// A stored version 2 is newer than the installed one, so the shell offers it when it
		// opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0).edit().putInt("version_code", 2)
				.putString("version_name", "\u6674\u79be2.0.0").putString("version_address", server.baseUrl() + "/download/a.apk")
				.putString("version_content", "new").putLong("version_time", 0).commit();
		// The reminder is shown only while notifyEnabled is set, and the shell clears it, so it
		// appears once.
		AppState.notifyEnabled = true;
		WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("\u6674\u79be2.0.0", shadowOf(d).getTitle().toString());
		assertFalse(AppState.notifyEnabled);
		ok(d);
		// A failed download clears the stored file name and starts no installer.
		completeDownload(a, DownloadManager.STATUS_FAILED);
		assertNull(PreferenceManager.getDefaultSharedPreferences(a).getString("name", null));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void legacyUpdaterDownloadsFromServerAndInstalls() {
		WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		HashMap<String, String> info = new HashMap<>();
		info.put("name", "norrenor-2.0.0");
		info.put("url", server.baseUrl() + "/download/norrenor-2.0.0.apk");
		// The older updater downloads the file itself and shows progress in a dialog.
		new AppUpdater(a).showUpdateDialog("2.0.0", "new", info);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		android.widget.ProgressBar bar = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.update_progress);
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).length() > 0);
		// The bar reaches 100 once the whole file is written.
		assertEquals(100, bar.getProgress());
		info.put("url", server.baseUrl() + "/missing.apk"); // a failed download says so
		ShadowToast.reset();
		new AppUpdater(a).showDownloadDialog(info);
		waitFor(() -> toast() != null);
		// A failed download shows the data-failure string as a toast.
		assertEquals(a.getString(R.string.fail_for_get_data), toast());
	}
}
