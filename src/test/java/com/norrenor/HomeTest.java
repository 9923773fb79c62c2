/*
 * Robolectric tests drive the native home activity and its home fragment through start-up, session
 * restore, the banner carousel, the three tabs, search, the slider menu, and avatar and nickname
 * changes. reset clears the static AppState flags and the session cookie before each test. home or
 * homeLoggedOn then builds the activity and waits until the config, and for a session also the
 * user config, has arrived from the server. Most checks go through web or click, which take the
 * next started intent, assert that it opens WebViewActivity and return its url extra. newAccount
 * and shopPost read or change server-side state so a test can confirm what the app sent.
 */
package com.norrenor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norrenor.activity.MejustActivity;
import com.norrenor.activity.SettingActivity;
import com.norrenor.activity.UserActivity;
import com.norrenor.activity.WebViewActivity;
import com.norrenor.application.NorreNorApp;
import com.norrenor.bean.MejustOther;
import com.norrenor.fragment.HomePageFragment;
import com.norrenor.openfire.service.ReConnectService;
import com.norrenor.util.AppState;
import com.norrenor.util.CookieHelper;
import com.norrenor.util.CryptoUtil;
import com.norrenor.util.StringUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The native home (MejustActivity + HomePageFragment) against the shop server stand-in. */
public class HomeTest extends AppTestBase {
	private NorreNorApp app;
	/**
	 * Set by home or by a test that builds the activity itself; every helper that reads a assumes
	 * one of those ran first.
	 */
	private ActivityController<MejustActivity> controller;
	private MejustActivity a;

	@Before
	public void reset() {
		// These AppState fields are static and outlive a test, so clearing them and the session
		// cookie keeps one test's login or update state out of the next.
		AppState.sessionExpired = false;
		AppState.isUpdating = false;
		AppState.loadHomeUrl = false;
		app = NorreNorApp.getInstance();
		new CookieHelper(app).clearSession();
	}

	/** Starts the home from its launcher entry and waits for the config and the goods tab. */
	private void home() {
		// setup() takes the activity through create, start and resume, as a launch from the
		// launcher would.
		controller = Robolectric.buildActivity(MejustActivity.class).setup();
		a = controller.get();
		// The config arrives asynchronously, so the test polls until both the config and the goods
		// grid exist before touching any view.
		waitFor(() -> app.mejustConfig != null && a.findViewById(R.id.grid_view_home_goods_array) != null);
	}

	private static String newPhone() {
		// Appends eight zero-padded digits of the current microsecond count, e.g. nanoTime
		// 123456789012345 gives 123456789012, then 56789012, then "13956789012"; calls made at
		// least a microsecond apart give different accounts.
		return "139" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
	}

	/** A session of a new user in the cookie, as the web shell leaves it, then the home. */
	private void homeLoggedOn() throws Exception {
		// The cookie must hold the session before home() so that start-up finds it and restores
		// the user.
		new CookieHelper(app).setSessionCookie(server.baseUrl(), newAccount(newPhone(), "123456"));
		home();
		waitFor(() -> app.userConfig != null);
	}

	private MejustOther other() {
		return app.mejustConfig.mejustOther;
	}

	/** The url extra of the web shell page the home opened last. */
	private String web() {
		// getNextStartedActivity removes the intent it returns, so each call to web consumes
		// exactly one started activity.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
		return i.getStringExtra("url");
	}

	private String click(int id) {
		a.findViewById(id).performClick();
		return web();
	}

	private boolean shown(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void writeImage(File file) throws Exception {
		// Writes a real 40x40 PNG so the code reading the camera or crop output has an image to
		// decode and upload.
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static PopupWindow popup() {
		// The application shadow tracks the popup shown most recently, which is the one the last
		// tap opened.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void startUpLoadsTheConfigAndShowsTheLoggedOffHeader() {
		home();
		assertEquals(4, AppState.requestType);
		// The config's urls are built on the server's base url, which shows the config came from
		// this server.
		assertTrue(other().url_wei_shop.startsWith(server.baseUrl()));
		assertTrue(shown(R.id.layout_header_login_off_slider));
		assertTrue(!shown(R.id.layout_header_login_on_slider));
		// The wake lock is released on pause and taken again on resume, so the same lock object is
		// checked across both.
		android.os.PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		controller.pause(); // the screen may sleep while the home is away
		assertTrue(!lock.isHeld());
		controller.resume();
		assertTrue(lock.isHeld());
	}

	@Test
	public void startUpRestoresTheSessionFromTheCookie() throws Exception {
		homeLoggedOn();
		assertTrue(shown(R.id.layout_header_login_on_slider));
		assertTrue(!shown(R.id.layout_header_login_off_slider));
		assertEquals(app.userConfig.user_name, ((TextView) a.findViewById(R.id.text_view_header_login_on_slider)).getText().toString());
	}

	@Test
	public void expiredSessionLogsInAgainWithTheRememberedPassword() throws Exception {
		String phone = newPhone(), psd = "0123456789abcdefghijklmnopqrstuv";
		// The server account gets the password after swapSegments and removeChars, while the
		// preferences keep the raw value; the re-login must apply the same steps to match.
		newAccount(phone, StringUtils.removeChars(CryptoUtil.swapSegments(psd)));
		app.getSharedPreferences("user_info", 0).edit().putBoolean("remember", true)
				.putString("user_name", phone).putString("user_psd", psd).commit();
		// Only a fresh launch with sessionExpired set and remember true triggers the re-login; the
		// test waits for the flag to clear instead of calling home().
		AppState.sessionExpired = true;
		controller = Robolectric.buildActivity(MejustActivity.class).setup();
		a = controller.get();
		waitFor(() -> !AppState.sessionExpired);
		assertEquals(phone, app.userConfig.user_name);
		assertTrue(shown(R.id.layout_header_login_on_slider));
	}

	@Test
	public void resumeAfterChatRegistrationSendsChangeStatus() throws Exception {
		homeLoggedOn();
		assertEquals("0", app.userConfig.is_open);
		// With isUpdating set, the next resume sends the change of is_open; the local user config
		// and the server's stored user_config both must read "1" afterwards.
		AppState.isUpdating = true;
		controller.pause().resume();
		waitFor(() -> !AppState.isUpdating);
		assertEquals("1", app.userConfig.is_open);
		assertEquals("1", shopPost(new JSONObject().put("act", "user_config").put("user_sessionid", app.userConfig.user_sessionid))
				.getJSONObject("userinfo").getString("is_open"));
	}

	@Test
	public void reconnectServiceStateShowsOnTheHome() {
		// isLoggedIn must be true before home() builds the activity, or the home does not listen
		// for the service's broadcasts.
		app.isLoggedIn = true; // the chat login registers the home for the service's broadcasts
		home();
		// The service is built on its own; its error and reconnect callbacks reach the home only
		// through broadcasts, shown as toasts and mirrored in isLoggedIn.
		ReConnectService service = Robolectric.buildService(ReConnectService.class).create().get();
		service.connectionClosedOnError(new Exception("stream closed"));
		waitFor(() -> a.getString(R.string.chat_disconnected).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!app.isLoggedIn);
		service.reconnectionSuccessful();
		waitFor(() -> a.getString(R.string.chat_connected).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(app.isLoggedIn);
	}

	@Test
	public void bannerCarouselPagesDotsAdvanceAndTap() {
		home();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager1);
		int count = app.mejustConfig.advertiseArray.size();
		assertEquals(count, pager.getAdapter().getCount());
		android.view.ViewGroup dots = (android.view.ViewGroup) a.findViewById(R.id.indicator1);
		assertEquals(count, dots.getChildCount());
		ImageView first = (ImageView) pager.getChildAt(0);
		// Waiting for the first page's bitmap makes sure the banner images have loaded before the
		// reply is replaced.
		waitFor(() -> first.getDrawable() instanceof BitmapDrawable);
		// a reply with five banners: the automatic advance (every 3 s) shows each and wraps to the first
		HomePageFragment f = (HomePageFragment) a.getSupportFragmentManager().findFragmentByTag("com.norrenor.fragment.HomepageFragment");
		// Each pass appends an entry already in the list, so a two-banner reply grows to
		// b0,b1,b0,b1,b0; the third pass reads the copy the first pass added, and count is set to
		// 5 on that basis.
		for (int i = 0; i < 3; i++) app.mejustConfig.advertiseArray.add(app.mejustConfig.advertiseArray.get(i));
		count = 5;
		// The grown config goes back through the fragment's handler as a new reply; the pager and
		// dots must rebuild while the tab fragments stay as they were.
		f.handleMessage(11, android.os.Message.obtain(null, 0, app.mejustConfig));
		assertEquals(count, pager.getAdapter().getCount());
		assertEquals(3, f.tabFragments.size()); // the tabs stay as they were
		// The leading "x" never equals a digit, so the first page is always recorded; afterwards a
		// page is appended only when it differs from the last one, giving the sequence of distinct
		// pages shown.
		StringBuilder seen = new StringBuilder("x");
		for (int i = 0; i < 4 * count; i++) {
			// Each step idles the main looper for one 3 s advance period; 20 steps cover the five
			// pages several times, so "012340" proves every page showed in order and the carousel
			// wrapped.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
			int focus = pager.getCurrentItem();
			if (seen.charAt(seen.length() - 1) != (char) ('0' + focus)) seen.append(focus);
			// The dot of the current page must use the focus drawable and the following dot,
			// wrapping at count, the blur drawable.
			assertEquals(R.drawable.banner_dian_focus, shadowOf(((ImageView) dots.getChildAt(focus)).getDrawable()).getCreatedFromResId());
			assertEquals(R.drawable.banner_dian_blur, shadowOf(((ImageView) dots.getChildAt((focus + 1) % count)).getDrawable()).getCreatedFromResId());
		}
		assertTrue(seen.toString(), seen.toString().contains("012340"));
		// a swipe left from the last page wraps to the first, a tap opens the banner's jump_url
		pager.setCurrentItem(count - 1);
		long t = SystemClock.uptimeMillis();
		// A 100 px drag to the left on the last page must wrap to page 0 rather than stop.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, pager.getCurrentItem());
		// A 2 px movement counts as a tap, which opens the jump_url of the banner now on screen.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 52, 10, 0));
		assertEquals(app.mejustConfig.advertiseArray.get(0).jump_url, web());
		// a vertical scroll over the banner: the page takes the gesture and the banner gets a cancel
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		// A cancel after a vertical move must not be taken as a tap, so nothing is started.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 51, 200, 0));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void threeTabsListTheirItemsAndOpenThemInTheWebShell() {
		home();
		GridView grid = (GridView) a.findViewById(R.id.grid_view_home_goods_array);
		assertEquals(app.mejustConfig.goodsArray.size(), grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(1, null, grid);
		assertEquals(app.mejustConfig.goodsArray.get(1).goods_name, ((TextView) cell.findViewById(R.id.search_goods_item_title)).getText().toString());
		// A cell click opens that item's goods_url in the web shell.
		grid.performItemClick(cell, 1, 1);
		assertEquals(app.mejustConfig.goodsArray.get(1).goods_url, web());
		assertTrue((((TextView) cell.findViewById(R.id.search_goods_item_market_price)).getPaintFlags() & android.graphics.Paint.ANTI_ALIAS_FLAG) != 0);
		ImageView picture = (ImageView) cell.findViewById(R.id.search_goods_item_img);
		// The cell first shows the default picture; the test waits until the loaded image replaces
		// it.
		waitFor(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.default_picture);
		// An empty goods_image on a recycled cell must reset the picture to the default rather
		// than leave the previous goods' image.
		app.mejustConfig.goodsArray.get(0).goods_image = ""; // the recycled cell for goods without a picture
		grid.getAdapter().getView(0, cell, grid);
		assertEquals(R.drawable.default_picture, shadowOf(picture.getDrawable()).getCreatedFromResId());

		RadioGroup tabs = (RadioGroup) a.findViewById(R.id.tabs_rg);
		tabs.getChildAt(1).performClick();
		waitFor(() -> a.findViewById(R.id.list_view_home_shop) != null);
		assertTrue(!a.findViewById(R.id.grid_view_home_goods_array).isShown());
		assertEquals(a.getString(R.string.home_check_more_shop), ((TextView) a.findViewById(R.id.text_view_home_check_more)).getText().toString());
		ListView shops = (ListView) a.findViewById(R.id.list_view_home_shop);
		assertEquals(app.mejustConfig.shopArray.size(), shops.getAdapter().getCount());
		// The list itself is passed as the clicked view; only the position 1 matters for the url
		// chosen.
		shops.performItemClick(shops, 1, 1);
		assertEquals(app.mejustConfig.shopArray.get(1).shop_url, web());

		tabs.getChildAt(2).performClick();
		waitFor(() -> a.findViewById(R.id.list_view_community_home) != null);
		ListView comms = (ListView) a.findViewById(R.id.list_view_community_home);
		assertEquals(app.mejustConfig.communityArray.size(), comms.getAdapter().getCount());
		View row = comms.getAdapter().getView(0, null, comms);
		com.norrenor.bean.CommunityArray c = app.mejustConfig.communityArray.get(0);
		// The checks below depend on the first community having exactly two shops and the second
		// having one.
		assertEquals(2, c.commShopArray.size());
		assertEquals(c.commShopArray.get(1).community_shop_name, ((TextView) row.findViewById(R.id.text_view_comm_shop_two)).getText().toString());
		row.findViewById(R.id.image_view_comm_shop_one).performClick();
		assertEquals(c.commShopArray.get(0).community_shop_url, web());
		// with two shops the third tile is the "more" tile, opening the community
		assertEquals(a.getString(R.string.slider_more), ((TextView) row.findViewById(R.id.text_view_comm_shop_three)).getText().toString());
		row.findViewById(R.id.image_view_comm_shop_three).performClick();
		assertEquals(c.communityOther.community_url, web());
		// Reusing the row for a one-shop community must blank the third tile's text left over from
		// the previous bind.
		comms.getAdapter().getView(1, row, comms); // recycled for the community with one shop: the third tile is empty
		assertEquals("", ((TextView) row.findViewById(R.id.text_view_comm_shop_three)).getText().toString());

		tabs.getChildAt(0).performClick(); // back to the goods
		// Idling lets the tab switch run before visibility is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(tabs.getChildAt(0).getId(), tabs.getCheckedRadioButtonId());
		assertTrue(a.findViewById(R.id.grid_view_home_goods_array).isShown());
		assertTrue(!comms.isShown());
	}

	@Test
	public void homeSearchAndCheckMoreFollowTheChosenTab() {
		home();
		((TextView) a.findViewById(R.id.edit_text_search_home)).setText("apple");
		// The search url is the config's list url with "&keywords=" and the typed text appended;
		// the goods tab picks the goods list.
		assertEquals(other().url_search_goods_list + "&keywords=apple", click(R.id.button_search_homepage));
		assertEquals(other().url_more_goods, click(R.id.layout_view_home_check_more));
		// With no communities the community list's height must become 0, so an empty list takes up
		// no space.
		app.mejustConfig.communityArray.clear(); // a config without communities: an empty list keeps no height
		((RadioButton) ((RadioGroup) a.findViewById(R.id.tabs_rg)).getChildAt(2)).setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, a.findViewById(R.id.list_view_community_home).getLayoutParams().height);
		assertEquals(other().url_search_community_list + "&keywords=apple", click(R.id.button_search_homepage));
		((TextView) a.findViewById(R.id.edit_text_search_home)).setText("red & blue tea");
		// Text containing "&" and spaces must survive as one keywords parameter, so the app has to
		// encode it before appending.
		assertEquals("red & blue tea", android.net.Uri.parse(click(R.id.button_search_homepage)).getQueryParameter("keywords"));
		// The config field name is used exactly as the config defines it.
		assertEquals(other().url_more_commiunity, click(R.id.layout_view_home_check_more));
	}

	@Test
	public void shortcutImagesOpenTheirPages() {
		home();
		assertEquals(other().url_community, click(R.id.image_comm_home_page));
		assertEquals(other().url_mejust_shop, click(R.id.image_cloud_home_page));
		assertEquals(other().url_newest_goods, click(R.id.image_promote_home_page));
		assertEquals(other().url_boss, click(R.id.image_boss_home_page));
	}

	@Test
	public void sliderMenuWhileLoggedOff() {
		home();
		a.findViewById(R.id.img_view_top_layout_menu).performClick();
		// While logged off, the header opens the login activity instead of a web page.
		a.findViewById(R.id.text_view_header_login_off_slider).performClick();
		assertEquals(UserActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Person center and cart need a session; logged off they start nothing, which the null
		// check below confirms for both taps.
		a.findViewById(R.id.text_view_person_center_slider).performClick();
		a.findViewById(R.id.text_view_person_cart_slider).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		// Choosing shops in the slider makes the slider's search use the shop list, while the home
		// search keeps the tab's goods list, with empty keywords.
		a.findViewById(R.id.text_view_shop_slider).performClick();
		((TextView) a.findViewById(R.id.edit_text_search_slider)).setText("pear");
		assertEquals(other().url_search_shop_list + "&keywords=pear", click(R.id.img_search_button_slider));
		assertEquals(other().url_search_goods_list + "&keywords=", click(R.id.button_search_homepage)); // the goods tab still
		// The home entry only closes the slider and starts nothing.
		a.findViewById(R.id.text_view_home_page_slider).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(other().url_meal_page, click(R.id.text_view_meal_page_slider));
		assertEquals(other().supplier_download_page, click(R.id.text_view_open_shop_page_slider));
		a.findViewById(R.id.text_view_more_page_slider).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPageChosenInTheSettingsOpensInTheWebShell() {
		home();
		a.findViewById(R.id.text_view_more_page_slider).performClick();
		// The settings activity is built from the intent the home started, as the system would
		// launch it.
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		s.findViewById(R.id.layout_icon_cloud_page).performClick();
		// Choosing a page finishes the settings screen and leaves the url in AppState.homeUrl for
		// the home to act on.
		assertTrue(s.isFinishing());
		// The home opens the chosen page only on resume, so pause and resume must follow before
		// the started intent is checked.
		controller.pause().resume(); // the home is in front again and hands the page to the web shell
		assertEquals(WebViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(other().url_mejust_shop, AppState.homeUrl);
	}

	@Test
	public void sliderMenuWhileLoggedOnAndLogOut() throws Exception {
		homeLoggedOn();
		assertEquals(app.userConfig.url_user_center, click(R.id.text_view_person_center_slider));
		a.findViewById(R.id.text_view_person_cart_slider).performClick();
		Intent cart = shadowOf(a).getNextStartedActivity();
		// The cart opens with both a url and a title extra, unlike other entries, which pass only
		// the url.
		assertEquals(app.userConfig.url_self_cart_list, cart.getStringExtra("url"));
		assertEquals(a.getString(R.string.slider_person_cart), cart.getStringExtra("name"));
		a.findViewById(R.id.text_view_person_logon_out_slider).performClick();
		assertNull(app.userConfig);
		assertTrue(shown(R.id.layout_header_login_off_slider));
		// The default true would make the check fail if the key were missing, so the logout must
		// write remember as false.
		assertTrue(!app.getSharedPreferences("user_info", 0).getBoolean("remember", true));
		String cookie = new CookieHelper(app).getSessionCookie();
		// After logout the cookie is either gone or lacks the session id.
		assertTrue(cookie == null || !cookie.contains("user_sessionid"));
	}

	/** The phone's media provider, as far as a camera intent with a file output asks it (scan_file). */
	public static class Media extends android.content.ContentProvider {
		@Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.fromFile(new File(arg)));
			return out;
		}
		@Override public boolean onCreate() { return true; }
		@Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(android.net.Uri u) { return null; }
		@Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
		@Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
		@Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void avatarFromCameraOrPhotoIsCroppedUploadedAndSet() throws Exception {
		// Registered under the authority "media" so the avatar flow finds this provider.
		Robolectric.setupContentProvider(Media.class, "media");
		homeLoggedOn();
		String sid = app.userConfig.user_sessionid;
		for (int from : new int[] {R.id.mejust_from_camera, R.id.mejust_from_photo}) {
			// old is read on each pass, so the second pass waits for a further change, not for the
			// first upload.
			String old = app.userConfig.head_image;
			a.findViewById(R.id.iv_header_login_on_slider).performClick();
			assertTrue(popup().isShowing());
			popup().getContentView().findViewById(from).performClick();
			// The camera path starts a capture, then on its result a crop; the photo path starts a
			// pick whose own output uri takes the image.
			Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
			if (from == R.id.mejust_from_camera) {
				assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
				shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent());
				started = shadowOf(a).getNextStartedActivityForResult().intent;
				assertEquals("com.android.camera.action.CROP", started.getAction());
			} else {
				assertEquals(Intent.ACTION_PICK, started.getAction());
			}
			// The image is written where the started intent's EXTRA_OUTPUT points, since the app
			// reads the result from that file rather than from the result intent.
			writeImage(new File(((android.net.Uri) started.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath()));
			shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent());
			waitFor(() -> !old.equals(app.userConfig.head_image));
			assertTrue(app.userConfig.head_image.startsWith(server.baseUrl() + "/upload/"));
			// The server must return the same head_image, so the upload and the profile update
			// both went through.
			assertEquals(app.userConfig.head_image, shopPost(new JSONObject().put("act", "user_config").put("user_sessionid", sid))
					.getJSONObject("userinfo").getString("head_image"));
		}
	}

	@Test
	public void imageLoaderShowsTheLoadingImageThenTheServerImageCachedOnDisk() throws Exception {
		home();
		HomePageFragment f = (HomePageFragment) a.getSupportFragmentManager().findFragmentByTag("com.norrenor.fragment.HomepageFragment");
		ImageView view = new ImageView(a);
		String url = app.mejustConfig.goodsArray.get(0).goods_image;
		// The query suffix makes this url differ from the one the goods grid loads, and the loader
		// must show the default picture until the download ends.
		f.imageLoader.displayImage(url + "?fresh", view);
		assertEquals(R.drawable.default_picture, shadowOf(view.getDrawable()).getCreatedFromResId());
		waitFor(() -> shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.default_picture);
		// The file name is the part of the url after the last slash, used to find the bytes the
		// server sends.
		byte[] served = Files.readAllBytes(new File("stubs/server/img", url.substring(url.lastIndexOf('/') + 1)).toPath());
		boolean cached = false;
		// Any file in the cache directory matching the served bytes counts, because the cache's
		// file names are not fixed by the test.
		for (File file : new File(a.getCacheDir(), "norrenor").listFiles()) cached |= Arrays.equals(served, Files.readAllBytes(file.toPath()));
		assertTrue(cached);
	}

	@Test
	public void tappingTheNameOpensTheNicknamePopupThatSendsTheNickname() throws Exception {
		homeLoggedOn();
		a.findViewById(R.id.text_view_header_login_on_slider).performClick();
		PopupWindow p = popup();
		assertTrue(p.isShowing());
		// An empty nickname shows a hint toast and sends nothing; the popup stays open for the
		// second try.
		p.getContentView().findViewById(R.id.button_home_pop_nick_name).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.tips_set_nick_name), org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); // not sent
		((TextView) p.getContentView().findViewById(R.id.edit_text_home_pop_nick_name)).setText("新昵称");
		p.getContentView().findViewById(R.id.button_home_pop_nick_name).performClick();
		// The popup closes only once the nickname has been sent, after which the server's
		// query_nickname returns it for this user's phone.
		waitFor(() -> !p.isShowing());
		JSONObject r = shopPost(new JSONObject().put("act", "query_nickname").put("phones", app.userConfig.user_name));
		assertEquals("新昵称", r.getJSONArray("nickname_list").getJSONObject(0).getString("nickname"));
	}
}
