package com.norrenor;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.norrenor.activity.BaseFragmentActivity;
import com.norrenor.activity.CaptureActivity;
import com.norrenor.activity.GamesActivity;
import com.norrenor.activity.SettingActivity;
import com.norrenor.activity.WebViewActivity;
import com.norrenor.application.NorreNorApp;
import com.norrenor.util.AppState;
import com.norrenor.util.AppUpdater;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings ("more"): its entries, the update check, the update download and install, the reminder, the legacy updater. */
public class SettingsTest extends AppTestBase {
	private ActivityController<WebViewActivity> shell;

	@Before
	public void reset() {
		AppState.userId = "http://www.webshop.example/wap2/";
		AppState.loggedIn = false;
		AppState.sessionExpired = false;
		AppState.notifyEnabled = false;
	}

	/** The web shell with its config, then "more" from its slide-out menu. */
	private SettingActivity openSettings() {
		shell = Robolectric.buildActivity(WebViewActivity.class).setup();
		waitFor(() -> ((NorreNorApp) shell.get().getApplication()).mejustConfig != null);
		shell.get().findViewById(R.id.text_view_more_page_slider).performClick();
		return follow(shell.get(), SettingActivity.class);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Lets DownloadManager finish the update, with the file where it puts it, and broadcasts the completion. */
	private static void completeDownload(BaseFragmentActivity a, int status) throws Exception {
		DownloadManager dm = (DownloadManager) a.getSystemService(DownloadManager.class);
		String name = PreferenceManager.getDefaultSharedPreferences(a).getString("name", null);
		long id = PreferenceManager.getDefaultSharedPreferences(a).getLong(BaseFragmentActivity.downloadIdKey, -1);
		((ShadowDownloadManager.ShadowRequest) Shadow.extract(shadowOf(dm).getRequest(id))).setStatus(status);
		File apk = new File(Environment.getExternalStorageDirectory(), "download/" + name);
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
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith(base + "/page/app_download"));
		s.findViewById(R.id.layout_icon_about_setting).performClick();
		assertEquals("\u7248\u672c\u53f7\uff1a1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		s.findViewById(R.id.layout_icon_take_pic_setting).performClick();
		assertEquals(CaptureActivity.class.getName(), shadowOf(s).getNextStartedActivityForResult().intent.getComponent().getClassName());
		s.findViewById(R.id.layout_icon_game_setting).performClick();
		assertEquals(GamesActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		int[] ids = {R.id.layout_icon_cloud_page, R.id.layout_icon_fashion_page, R.id.layout_icon_community_page, R.id.layout_icon_promote_page};
		String[] pages = {"/page/brand_shops", "/page/news", "/page/communities", "/page/newest_goods"};
		for (int i = 0; i < ids.length; i++) {
			SettingActivity page = Robolectric.buildActivity(SettingActivity.class).setup().get();
			page.findViewById(ids[i]).performClick();
			assertTrue(page.isFinishing());
			shell.pause().resume(); // the shell is back in front and opens the page
			waitFor(() -> true);
			assertEquals(base + pages[i], shadowOf((WebView) shell.get().findViewById(R.id.fashion_news_detail_info)).getLastLoadedUrl());
		}
	}

	@Test
	public void updateCheckNewestAndNetworkErrorAreToasted() throws Exception {
		SettingActivity s = openSettings();
		shadowOf(s.getPackageManager()).getInternalMutablePackageInfo("com.norrenor").versionCode = 2;
		s.findViewById(R.id.layout_icon_update_setting).performClick();
		waitFor(() -> "\u60a8\u7684\u5ba2\u6237\u7aef\u5df2\u7ecf\u662f\u6700\u65b0\u7248\u672c\u3002".equals(toast()));
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("norrenor.server", "http://127.0.0.1:" + closed.getLocalPort());
		}
		s.findViewById(R.id.layout_icon_update_setting).performClick();
		waitFor(() -> "\u8bf7\u68c0\u67e5\u7f51\u7edc\uff0c\u4ece\u65b0\u5c1d\u8bd5\uff01".equals(toast()));
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		SettingActivity s = openSettings();
		s.findViewById(R.id.layout_icon_update_setting).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("\u6674\u79be2.0.0", shadowOf(d).getTitle().toString());
		assertEquals(2, s.getSharedPreferences("user_info", 0).getInt("version_code", 0));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("\u6674\u79be2.0.0\u5f00\u59cb\u4e0b\u8f7d\u3002", toast());
		s.getSharedPreferences("user_info", 0).edit().putBoolean("remember", true).commit();
		completeDownload(s, DownloadManager.STATUS_SUCCESSFUL);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getDataString().endsWith("/download/\u6674\u79be2.0.0.apk"));
		assertFalse(s.getSharedPreferences("user_info", 0).contains("remember"));
	}

	@Test
	public void reminderOnShellOpenStartsDownloadAndFailureClearsIt() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0).edit().putInt("version_code", 2)
				.putString("version_name", "\u6674\u79be2.0.0").putString("version_address", server.baseUrl() + "/download/a.apk")
				.putString("version_content", "new").putLong("version_time", 0).commit();
		AppState.notifyEnabled = true;
		WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("\u6674\u79be2.0.0", shadowOf(d).getTitle().toString());
		assertFalse(AppState.notifyEnabled);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
		new AppUpdater(a).showUpdateDialog("2.0.0", "new", info);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).length() > 0);
	}
}
