/*
 * Exercises start-up and the screens it leads to, against the test server named by the
 * norrenor.server system property. launch builds the launcher screen from a real launcher intent,
 * waits until it starts its next screen, and returns that screen's class name. Start-up checks the
 * version, stores a newer version's fields in the user_info preferences, and routes to the guide
 * on first run or to the web shell otherwise, logging in first from remembered credentials or a
 * session cookie. Other tests cover the guide's page dots, the retry dialog shown by an activity
 * and by the login screen, and the back key's two-press rule. Several tests point norrenor.server
 * at a closed port to force a failure, then back at the test server.
 */
package com.norrenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.norrenor.activity.AddFriendsActivity;
import com.norrenor.activity.StartAppActivity;
import com.norrenor.activity.UserActivity;
import com.norrenor.activity.WebViewActivity;
import com.norrenor.activity.WhatsNew;
import com.norrenor.application.NorreNorApp;
import com.norrenor.util.AppState;
import com.norrenor.util.CookieHelper;
import com.norrenor.util.CryptoUtil;
import com.norrenor.util.StringUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up: version check and routing, the guide, the retry dialog, the back key. */
public class StartUpTest extends AppTestBase {

	private static SharedPreferences prefs() {
		// The private user_info file holds start-up's version fields and the remembered login read
		// by these tests.
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
	}

	/** Starts the launcher screen and waits until it opens the next one; returns that one's class. */
	private static String launch() {
		// ACTION_MAIN with the launcher category is what the home screen sends, so the launcher
		// screen sees a normal start.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.norrenor", StartAppActivity.class.getName());
		StartAppActivity start = Robolectric.buildActivity(StartAppActivity.class, intent).setup().get();
		// The version check answers asynchronously, so the next screen is started only after it
		// returns or fails.
		waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
		assertTrue(start.isFinishing());
		// getNextStartedActivity consumes the intent, so launch can be called again in the same
		// test.
		return shadowOf(start).getNextStartedActivity().getComponent().getClassName();
	}

	private static String closedPort() throws Exception {
		// Port 0 binds a free port, and the socket is closed on return, so the URL points at a
		// port with nothing listening.
		try (ServerSocket s = new ServerSocket(0)) {
			return "http://127.0.0.1:" + s.getLocalPort();
		}
	}

	@Test
	public void firstRunFromLauncherStoresNewerVersionAndOpensGuide() throws Exception {
		System.setProperty("norrenor.server", closedPort()); // a failed version check routes on
		// Even with the check failing, the first run still opens the guide, and no version is
		// stored.
		assertEquals(WhatsNew.class.getName(), launch());
		assertFalse(prefs().contains("version_code"));
		System.setProperty("norrenor.server", server.baseUrl());
		// The second launch reaches the server, which reports version 2, so the guide opens again
		// and the fields are stored.
		assertEquals(WhatsNew.class.getName(), launch());
		assertEquals(2, prefs().getInt("version_code", 0));
		assertEquals("\u6674\u79be2.0.0", prefs().getString("version_name", null));
		assertTrue(prefs().getString("version_address", "").endsWith("/download/norrenor-2.0.0.apk"));
		// The release notes are stored with their line breaks.
		assertTrue(prefs().getString("version_content", "").contains("\n"));
	}

	@Test
	public void sameVersionStoresNothingAndOtherwiseOpensWebShell() {
		// Makes the installed version code 2, the same as the server reports, so nothing is
		// stored.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.norrenor").setLongVersionCode(2);
		// is_first false skips the guide; nothing is remembered and there is no cookie, so no user
		// is loaded.
		prefs().edit().putBoolean("is_first", false).commit();
		assertEquals(WebViewActivity.class.getName(), launch());
		assertFalse(prefs().contains("version_code"));
		assertNull(NorreNorApp.getInstance().userConfig);
	}

	@Test
	public void rememberedLoginLogsInAndOpensWebShell() throws Exception {
		// Stored as LoginFragment stores it. With CryptoUtil's blank literals, the start-up sends
		// "cegikmn" for this password (7 characters removed), so the account holds that.
		String pwd = "abcdefghijklmn", phone = "15912340007";
		newAccount(phone, "cegikmn");
		prefs().edit().putBoolean("is_first", false).putBoolean("remember", true).putString("user_name", phone)
				.putString("user_psd", StringUtils.swapSegments(CryptoUtil.insertPadding(CryptoUtil.md5(pwd)))).commit();
		assertEquals(WebViewActivity.class.getName(), launch());
		assertEquals(phone, NorreNorApp.getInstance().userConfig.user_name);
	}

	@Test
	public void sessionCookieLoadsUserConfigAndOpensWebShell() throws Exception {
		// Logs in through the shop API to obtain a real session id for the cookie.
		String sid = shopPost(new JSONObject().put("act", "login").put("username", "13800000002").put("password", "123456"))
				.getJSONObject("userinfo").getString("user_sessionid");
		AppState.cookieUrl = server.baseUrl() + "/";
		// Start-up reads this cookie at AppState.cookieUrl and loads that session's user config
		// from the server.
		new CookieHelper(RuntimeEnvironment.getApplication()).setSessionCookie(AppState.cookieUrl, sid);
		prefs().edit().putBoolean("is_first", false).commit();
		assertEquals(WebViewActivity.class.getName(), launch());
		assertEquals(sid, NorreNorApp.getInstance().userConfig.user_sessionid);
		assertEquals("13800000002", NorreNorApp.getInstance().userConfig.user_name);
		assertNull(StringUtils.getSessionId("user_sessionid_old=1; a=2")); // another cookie is no session
	}

	@Test
	public void guideDotsFollowPagesAndStartOpensWebShell() {
		WhatsNew guide = Robolectric.buildActivity(WhatsNew.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.whatsnew_viewpager);
		// Four pages, with one dot each, checked below.
		assertEquals(4, pager.getAdapter().getCount());
		int[] dots = {R.id.page0, R.id.page1, R.id.page2, R.id.page3};
		// Steps forward to the last page and then back one, so each dot is seen both turning
		// current and going back.
		for (int page : new int[] {1, 2, 3, 2}) {
			pager.setCurrentItem(page);
			for (int i = 0; i < 4; i++) {
				ImageView dot = (ImageView) guide.findViewById(dots[i]);
				// The failure message names the page and dot; the check compares the exact
				// drawable resource each dot was made from.
				assertEquals("page " + page + " dot " + i, i == page ? R.drawable.page_now : R.drawable.page,
						shadowOf(dot.getDrawable()).getCreatedFromResId());
			}
		}
		// The start button is pressed on the last page, where a user would reach it.
		pager.setCurrentItem(3);
		guide.findViewById(R.id.text_view_start).performClick();
		// Clearing is_first is what makes later launches skip the guide.
		assertFalse(prefs().getBoolean("is_first", true));
		assertTrue(guide.isFinishing());
		assertEquals(WebViewActivity.class.getName(),
				shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void activityRetryResendsSameRequestOnceServerAnswers() throws Exception {
		// The activity's first request goes to a closed port and fails, which shows the retry
		// dialog.
		System.setProperty("norrenor.server", closedPort());
		AddFriendsActivity friends = Robolectric.buildActivity(AddFriendsActivity.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("\u8bf7\u68c0\u67e5\u7f51\u7edc\u94fe\u63a5\u662f\u5426\u6b63\u786e!", shadowOf(dialog).getMessage().toString());
		// The server is switched back before the retry, so the list being filled proves the same
		// request was sent again and answered.
		System.setProperty("norrenor.server", server.baseUrl());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView list = (ListView) friends.findViewById(R.id.list_view_add_friends);
		waitFor(() -> list.getAdapter() != null);
		assertFalse(dialog.isShowing());
		HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // a reply cut off after a notice
		// Replies 200 with a streamed body: some text, then JSON that stops short, then the
		// exchange is closed.
		cut.createContext("/", ex -> { ex.sendResponseHeaders(200, 0); ex.getResponseBody().write("Notice {\"flag\":1".getBytes()); ex.close(); });
		cut.start();
		System.setProperty("norrenor.server", "http://127.0.0.1:" + cut.getAddress().getPort());
		// A second activity against the cut-off reply; it shows the same message as a network
		// failure.
		Robolectric.buildActivity(AddFriendsActivity.class).setup();
		// Compared by identity, so the wait ends only when a new dialog appears.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		assertEquals(shadowOf(dialog).getMessage().toString(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		cut.stop(0);
	}

	@Test
	public void fragmentRetryShowsServerMessageAndCloseOnlyCloses() {
		UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) user.findViewById(R.id.edit_text_user_name)).setText("13800000001");
		((EditText) user.findViewById(R.id.edit_text_user_password)).setText("wrongpassword123");
		// The wrong password makes the server answer with an error, and the login screen shows the
		// server's message.
		user.findViewById(R.id.button_login).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("\u7528\u6237\u540d\u6216\u5bc6\u7801\u9519\u8bef", shadowOf(dialog).getMessage().toString());
		// The negative button only closes the dialog: the screen stays open and no user is set.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> true);
		assertFalse(dialog.isShowing());
		assertFalse(user.isFinishing());
		assertNull(NorreNorApp.getInstance().userConfig);
	}

	@Test
	public void backKeyClosesOrAsksForSecondPressWithinTwoSeconds() throws Exception {
		Activity closing = Robolectric.buildActivity(WhatsNew.class).setup().get();
		AppState.requestType = 16; // one of the pages that simply close
		// With that request type, one press closes the screen.
		closing.onBackPressed();
		assertTrue(closing.isFinishing());
		// The two-second window runs on the wall clock and is shared by every screen.
		Activity a = Robolectric.buildActivity(WhatsNew.class).setup().get();
		// With this request type, the first press shows a toast and the screen stays.
		AppState.requestType = 4;
		for (int press = 0; press < 2; press++) { // a press after the window asks again
			// Sleeping past two seconds ends the window opened by any earlier press, including the
			// one on the other screen, so this press counts as a first one again.
			Thread.sleep(2100);
			// The toast is reset so the assertion sees only this press's toast.
			ShadowToast.reset();
			a.onBackPressed();
			assertFalse(a.isFinishing());
			assertNotNull(ShadowToast.getLatestToast());
		}
		// A press straight after the last one falls inside the window and closes the screen.
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}
