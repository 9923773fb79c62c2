/*
 * Hosts a WebView page inside a slide-out menu and turns taps on that menu, the toolbar and popups
 * into page loads, server requests and other activities. Each request is built in sendRequest
 * under a number (1 login, 9 order pay, 10 union pay, 11 app config, 12 user config, 16 nickname,
 * 17 image upload, 18 head image, 19 share), and handleMessage handles the reply under the same
 * number. The login session is kept in a cookie, and onResume, onClick and the config reply
 * compare it with app.userConfig. The static menuDrawer, sliderView and homeUrl are set by
 * newInstance and must exist before onCreateView runs. The wake lock taken in onResume is released
 * in onPause.
 */
package com.norrenor.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norrenor.R;
import com.norrenor.activity.ChatManagerActivity;
import com.norrenor.activity.SettingActivity;
import com.norrenor.activity.UserActivity;
import com.norrenor.activity.WebViewActivity;
import com.norrenor.bean.ConfigAll;
import com.norrenor.bean.MejustConfig;
import com.norrenor.bean.OrderInfo;
import com.norrenor.bean.UserConfig;
import com.norrenor.openfire.manager.XmppConnectionManager;
import com.norrenor.util.ApiUtils;
import com.norrenor.util.AppState;
import com.norrenor.util.CookieHelper;
import com.norrenor.util.CryptoUtil;
import com.norrenor.util.DensityUtil;
import com.norrenor.util.DeviceUtil;
import com.norrenor.util.ImageUtil;
import com.norrenor.util.PayHelper;
import com.norrenor.util.StringUtils;
import com.norrenor.widget.MejustWebChromeClient;
import com.norrenor.widget.RoundedImageView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.simonvt.menudrawer.MenuDrawer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick serves the toolbar views in rootView, the items in the shared slider view and
 * the buttons inside whichever popup is open, and it dispatches on the view id.
 */
@SuppressLint("HandlerLeak")
public class SliderWebFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * Found and configured in initWebView. reload, loadUrl, the back button and the share request
	 * (which sends its current URL) all go through it.
	 */
	WebView webView;
	private View rootView = null;

	/**
	 * Picks the search target in onClick: 0 goods (the default), 1 shop, 2 community. The three
	 * slider tabs set it.
	 */
	protected int sliderTab = 0;
	/**
	 * Static, so every instance shares it. newInstance copies AppState.homeUrl into it, and
	 * initWebView loads it once.
	 */
	private static String homeUrl;

	/**
	 * Holds at most one popup at a time, because showPopup dismisses the old one before building
	 * the next.
	 */
	private PopupWindow popupWindow = null;
	/**
	 * The inflated layout of the current popup. The nickname button reads its EditText from here.
	 */
	private View popupView = null;

	/**
	 * Assigned only in onResume's expired-session branch, just before sendRequest(1) reads the
	 * saved user name and password from it.
	 */
	private SharedPreferences userPrefs;

	/**
	 * loadUrl stores the target here and then posts loadUrlRunnable.
	 */
	String pendingUrl;
	private String headImageUrl;
	private Uri imageUri;
	/**
	 * Request codes passed to getActivity().startActivityForResult and matched again in
	 * handleActivityResult.
	 */
	private final int REQUEST_CAMERA = 1006;
	private final int REQUEST_CROP = 1007;
	String orderId;
	/**
	 * Session id cut out of the session cookie by StringUtils.getSessionId and sent with request
	 * 12.
	 */
	private String sessionId;
	/**
	 * Text typed into the nickname popup, sent with request 16.
	 */
	private String nickName;
	/**
	 * Static and set only by newInstance, so a new instance takes over the drawer and slider of
	 * the previous one.
	 */
	private static MenuDrawer menuDrawer;
	private static View sliderView;
	TextView titleView;
	PayHelper payHelper;
	/**
	 * Created in onCreateView, acquired in each onResume and released in each onPause.
	 */
	private PowerManager.WakeLock wakeLock;
	/** the image file */
	private File imageFile;
	/** encoded image */
	private String encodedImage = null;
	/**
	 * Works only as a flag: when it is non-null, request 9 sends orderId under "meal_order_id"
	 * instead of "order_id". Every reply to handleMessage resets it to null.
	 */
	String mealOrderId = null;
	/**
	 * Static mode for the next share reply: 1 opens the text share chooser, 2 calls
	 * ApiUtils.shareToWechat. Any other value drops the reply.
	 */
	private static int shareMode = 0;
	/**
	 * Passed to PayHelper by reply 9, so the result of an order payment arrives on this handler.
	 */
	private Handler payHandler = new AlipayResultHandler(this);
	
	/**
	 * If homeUrl is not an http(s) URL, the method only shows a toast, and the WebView gets no
	 * clients, listeners or page. Otherwise it configures the settings before loading anything, so
	 * the first page already runs with JavaScript, DOM storage and the custom user agent.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webView = (WebView) rootView.findViewById(R.id.fashion_news_detail_info);
		if (!URLUtil.isNetworkUrl(homeUrl)) {
			app.showToast("非网页地址");
		} else {
			WebSettings settings = webView.getSettings();
			// The app's version name from DeviceUtil is appended to the fixed agent string, so
			// each release sends its own agent.
			String ua = "Mozilla/5.0 (Linux; Android 4.4.2; sdk Build/KK) AppleWebKit/528.18 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile WMejust/"
					+ DeviceUtil.getVersionName(activity);
			settings.setUserAgentString(ua);
			settings.setJavaScriptEnabled(true);
			settings.setDatabaseEnabled(true);

			// Context.getDir creates the private "database" directory if it is absent. It is used
			// as the geolocation permission store.
			String databasePath = getActivity().getApplicationContext()
					.getDir("database", Context.MODE_PRIVATE).getPath();
			settings.setGeolocationEnabled(true);
			settings.setDomStorageEnabled(true);
			settings.setGeolocationDatabasePath(databasePath);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			webView.setWebViewClient(new CustomWebViewClient(this));
			webView.setWebChromeClient(new MejustWebChromeClient());
			// Goes through loadUrl, so the load is posted to the view's queue instead of run
			// inline.
			loadUrl(homeUrl);
			webView.setDownloadListener(new WebDownloadListener(this));
			webView.setOnKeyListener(new WebBackKeyListener(this));
		}
	}

	/**
	 * update slider header
	 */
	private void updateLoginHeader() {
		((TextView) sliderView.findViewById(R.id.text_view_header_login_on_slider))
				.setText(app.userConfig.user_name);
		// Reads app.userConfig without a null check, so callers must make sure it is set first.
		// onResume calls this only inside its non-null branch.
		RoundedImageView head = (RoundedImageView) sliderView
				.findViewById(R.id.iv_header_login_on_slider);
		imageLoader.displayImage(app.userConfig.head_image,
				head);
	}
	
	/**
	 * One shared runnable, posted again on every reload instead of allocating a new one each time.
	 */
	private final Runnable reloadRunnable = new WebReloadTask(this);
	
	/**
	 * Posts to the WebView's message queue, so the refresh button and the payment callback
	 * (onPaySuccess) both reload on the UI thread.
	 */
	final void reload() {
		webView.post(reloadRunnable);
	}

	/** After a successful Alipay payment the current (order) page is reloaded. */
	void onPaySuccess() {
		reload();
	}

	/**
	 * 构建获取图片intent
	 */
	private Intent buildPickIntent() {
		// Uses ACTION_PICK with crop extras for a 1:1 crop at 320x320, saved as JPEG. Because
		// return-data is false, the cropped picture is written to imageUri rather than returned in
		// the result Intent, so imageUri must be set before this is called (pickImage does that).
		Intent intent = new Intent(Intent.ACTION_PICK, imageUri);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		// 将Uri对象添加到Intent，作为放回裁剪图片保存的位置
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		// FLAG_ACTIVITY_SINGLE_TOP is set the same way as on the crop, camera and share intents.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	/**
	 * 裁切图片
	 * 
	 */
	private void startCrop() {
		// Runs after the camera returns. The input and the output are both imageUri, so the
		// captured file is overwritten with its 320x320 crop.
		Intent intent = new Intent("com.android.camera.action.CROP");
		// 设置数据Uri和类型
		intent.setDataAndType(imageUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1); // 裁剪框比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320); // 裁剪后输出图片的尺寸大小
		intent.putExtra("outputY", 320);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The result comes back as REQUEST_CROP, and handleActivityResult then uploads the file
		// with request 17.
		getActivity().startActivityForResult(intent, REQUEST_CROP);
	}

	/**
	 * restore user session
	 */
	final void restoreSession() {
		// Aligns app.userConfig with the session cookie. With no config and a cookie holding
		// user_sessionid, it fetches the config (request 12). With a config whose session id
		// differs from the cookie's, it fetches again. With a config but no usable cookie, it
		// clears both. Reply 11 in handleMessage runs the same steps.
		if (null == app.userConfig) {
			CookieHelper cookieHelper = new CookieHelper(activity
					.getApplicationContext());
			String session = cookieHelper.getSessionCookie();
			if ((session != null) && session.contains("user_sessionid")) {
				sessionId = StringUtils.getSessionId(session);
				sendRequest(12);
			}
		} else {
			CookieHelper cookieHelper = new CookieHelper(activity
					.getApplicationContext());
			String session = cookieHelper.getSessionCookie();
			if ((session != null) && session.contains("user_sessionid")) {
				sessionId = StringUtils.getSessionId(session);
				if (!app.userConfig.user_sessionid.equals(sessionId)) {
					sendRequest(12);
				}
			} else {
				cookieHelper.clearSession();
				app.userConfig = null;
			}
		}
	}

	/**
	 * Must run before the fragment's view is created, because onCreateView sets listeners on
	 * sliderView straight away.
	 */
	public static SliderWebFragment newInstance(MenuDrawer menu, View slider) {
		menuDrawer = menu;
		sliderView = slider;
		// AppState.homeUrl holds a page URL here. onClick and onResume also store and load URLs
		// through it.
		homeUrl = AppState.homeUrl;
		return new SliderWebFragment();
	}

	/**
	 * Wraps the text in an ACTION_SEND chooser, so the user picks the target app.
	 */
	private void shareText(String msg) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain"); // 分享数据的mime类型
		intent.putExtra(Intent.EXTRA_SUBJECT, "亲");
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(Intent.createChooser(intent, "分享"));
	}

	/**
	 * Only the three tab ids are passed in. The matching case clears the bottom drawable of the
	 * other two tabs and sets the search hint, then the chosen tab gets the cut-line underline.
	 */
	private void highlightSliderItem(int id) {
		switch (id) {
		case R.id.text_view_goods_slider:
			((TextView) sliderView.findViewById(R.id.text_view_shop_slider))
					.setCompoundDrawables(null, null, null, null);
			((TextView) sliderView.findViewById(R.id.text_view_comm_slider))
					.setCompoundDrawables(null, null, null, null);
			((EditText) sliderView.findViewById(R.id.edit_text_search_slider))
					.setHint(activity.getResources().getString(
							R.string.home_input_goods_name));
			break;
		case R.id.text_view_shop_slider:
			((TextView) sliderView.findViewById(R.id.text_view_goods_slider))
					.setCompoundDrawables(null, null, null, null);
			((TextView) sliderView.findViewById(R.id.text_view_comm_slider))
					.setCompoundDrawables(null, null, null, null);
			((EditText) sliderView.findViewById(R.id.edit_text_search_slider))
					.setHint(activity.getResources().getString(
							R.string.home_input_shop_name));
			break;
		case R.id.text_view_comm_slider:
			((TextView) sliderView.findViewById(R.id.text_view_goods_slider))
					.setCompoundDrawables(null, null, null, null);
			((TextView) sliderView.findViewById(R.id.text_view_shop_slider))
					.setCompoundDrawables(null, null, null, null);
			((EditText) sliderView.findViewById(R.id.edit_text_search_slider))
					.setHint(activity.getResources().getString(
							R.string.home_input_comm_name));
			break;
		default:
			break;
		}
		Drawable cutLineDrawable = getResources().getDrawable(
				R.drawable.cut_line_bkg_slider);
		// setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
		// to its minimum size first.
		cutLineDrawable.setBounds(0, 0,
				cutLineDrawable.getMinimumWidth(),
				cutLineDrawable.getMinimumHeight());
		((TextView) sliderView.findViewById(id))
				.setCompoundDrawables(null, null, null, cutLineDrawable);
	}

	/**
	 * Shared runnable for loadUrl. The URL it needs is put into pendingUrl just before each post.
	 */
	private final Runnable loadUrlRunnable = new WebLoadUrlTask(this);

	/**
	 * A URL that is not http(s) only shows a toast and leaves pendingUrl and the current page
	 * unchanged.
	 */
	private void loadUrl(String url) {
		if (!URLUtil.isNetworkUrl(url)) {
			app.showToast("非网页地址");
		} else {
			pendingUrl = url;
			webView.post(loadUrlRunnable);
		}
	}

	/**
	 * Dismissing and dropping the old popup before building a new one keeps two popups from being
	 * open at once.
	 */
	private void showPopup(int resId) {
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		setupPopup(resId);
	}

	/**
	 * Callers pass only the three layouts handled below. Each case creates the window and sets
	 * this fragment as the click listener of its buttons.
	 */
	private void setupPopup(int resId) {
		popupView = activity.getLayoutInflater().inflate(resId, null, false);
		switch (resId) {
		case R.layout.popwindow_choice_picture:
			// Full-screen and focusable, so the popup covers the page and takes input while it is
			// open.
			popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, true);
			popupView.findViewById(R.id.mejust_from_photo)
					.setOnClickListener(this);
			popupView.findViewById(R.id.mejust_from_camera)
					.setOnClickListener(this);
			popupView.findViewById(R.id.mejust_from_cancle)
					.setOnClickListener(this);
			break;
		case R.layout.popwindow_homepage_set_nick_name:
			popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, true);
			popupView.findViewById(R.id.button_home_pop_nick_name)
					.setOnClickListener(this);
			break;
		case R.layout.popwindow_web_view_action:
			// initScreenSize fills AppState.screenWidth, which is read on the next line. On a 1080
			// px wide screen the popup is 360 px wide and 137 dp tall.
			DeviceUtil.initScreenSize(activity);
			popupWindow = new PopupWindow(popupView, AppState.screenWidth / 3,
					DensityUtil.toPixels(activity, 137.0F), true);
			popupView.findViewById(R.id.layout_share)
					.setOnClickListener(this);
			popupView.findViewById(R.id.layout_back_home)
					.setOnClickListener(this);
			popupView.findViewById(R.id.layout_friend_circle)
					.setOnClickListener(this);
			break;
		default:
			break;
		}
		// A fully transparent background drawable, so only the inflated layout is visible.
		ColorDrawable dw = new ColorDrawable(0x00000000);
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.update();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, then its toolbar buttons and every slider item get this
		// fragment as their click listener.
		rootView = inflater.inflate(R.layout.mejust_web_view_layout, null);
		rootView.findViewById(R.id.img_web_back)
				.setOnClickListener(this);
		rootView.findViewById(R.id.img_web_refresh)
				.setOnClickListener(this);
		rootView.findViewById(R.id.img_web_share)
				.setOnClickListener(this);
		titleView = (TextView) rootView
				.findViewById(R.id.text_view_homepage_title_top_layout);
		rootView.findViewById(R.id.img_view_top_layout_menu)
				.setOnClickListener(this);
		sliderView.findViewById(
				R.id.iv_header_login_on_slider).setOnClickListener(this);
		sliderView.findViewById(R.id.text_view_header_login_off_slider)
				.setOnClickListener(this);
		sliderView.findViewById(R.id.text_view_header_login_on_slider)
				.setOnClickListener(this);
		sliderView.findViewById(R.id.text_view_person_center_slider)
				.setOnClickListener(this);
		sliderView.findViewById(R.id.text_view_person_cart_slider)
				.setOnClickListener(this);
		sliderView.findViewById(R.id.text_view_person_logon_out_slider)
				.setOnClickListener(this);
		sliderView.findViewById(R.id.text_view_goods_slider)
				.setOnClickListener(this);
		sliderView.findViewById(R.id.text_view_shop_slider)
				.setOnClickListener(this);
		sliderView.findViewById(R.id.text_view_comm_slider)
				.setOnClickListener(this);
		sliderView.findViewById(R.id.img_search_button_slider)
				.setOnClickListener(this);
		sliderView.findViewById(R.id.text_view_home_page_slider)
				.setOnClickListener(this);
		sliderView.findViewById(
				R.id.text_view_open_shop_page_slider).setOnClickListener(this);
		sliderView.findViewById(R.id.text_view_more_page_slider)
				.setOnClickListener(this);
		sliderView.findViewById(R.id.text_view_meal_page_slider)
		.setOnClickListener(this);
		// create wakeLock
		PowerManager powerManager = (PowerManager) activity
				.getSystemService(Context.POWER_SERVICE);
		// Created once per view. onResume acquires it and onPause releases it.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "LBSAPI");
		// Must come after rootView is assigned, since the WebView is looked up inside rootView.
		initWebView();
		return rootView;
	}
	
	/**
	 * Handles the replies to sendRequest, keyed by the same numbers. mealOrderId is reset before
	 * the rootView check, so even a reply that arrives after the view is gone clears it. In that
	 * case null is returned and super is skipped.
	 */
	@Override
	public Object handleMessage(int msgWhat, Message msg) {
		mealOrderId = null;
		if (null == rootView) {
			return null;
		}
		// Closes the loading dialog that sendRequest opened.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		switch (msgWhat) {
		case 1: // login
			// The session id from the login reply becomes the cookie value. The cookie is only
			// written when app config is already known, because cookie_url comes from it.
			// Otherwise reply 11 writes it later, since it checks for a user config.
			app.userConfig = ((ConfigAll) msg.obj).userConfig;
			// AppState.sessionId receives the session id, and that value is what
			// gets written as the session cookie.
			AppState.sessionId = app.userConfig.user_sessionid;
			// set session cookie
			if (null != app.mejustConfig) {
				CookieHelper cookieHelper = new CookieHelper(activity
						.getApplicationContext());
				AppState.cookieUrl = app.mejustConfig.mejustOther
						.cookie_url;
				cookieHelper.setSessionCookie(
						AppState.cookieUrl, AppState.sessionId);
			}
			app.showToast("连接成功");
			// Cleared so that the next onResume restores the session from the cookie instead of
			// logging in again.
			AppState.sessionExpired = false;
			break;
		case 12: // user config
			// A null reply leaves the header as it was. A config switches the header to the
			// logged-on layout showing the user name.
			app.userConfig = (UserConfig) msg.obj;
			if (null != app.userConfig) {
				sliderView
						.findViewById(R.id.layout_header_login_off_slider)
						.setVisibility(View.GONE);
				sliderView
						.findViewById(R.id.layout_header_login_on_slider)
						.setVisibility(View.VISIBLE);
				((TextView) sliderView
						.findViewById(R.id.text_view_header_login_on_slider))
						.setText(app.userConfig.user_name);
			}
			break;
		case 11: // app config
			// Stores the app config and its cookie URL, writes the cookie for a logged-in user,
			// then checks the session in the same way as restoreSession.
			app.mejustConfig = (MejustConfig) msg.obj;
			AppState.cookieUrl = app.mejustConfig.mejustOther.cookie_url;
			if (null != app.userConfig) {
				CookieHelper cookieHelper = new CookieHelper(activity
						.getApplicationContext()); 
				AppState.sessionId = app.userConfig.user_sessionid;
				cookieHelper.setSessionCookie(AppState.cookieUrl,
						AppState.sessionId);
			}
			if (null == app.userConfig) {
				CookieHelper cookieHelper = new CookieHelper(activity
						.getApplicationContext());
				String session = cookieHelper.getSessionCookie();
				if ((session != null) && session.contains("user_sessionid")) {
					sessionId = StringUtils.getSessionId(session);
					sendRequest(12);
				}
			} else {
				CookieHelper cookieHelper = new CookieHelper(activity
						.getApplicationContext());
				String session = cookieHelper.getSessionCookie();
				if ((session != null) && session.contains("user_sessionid")) {
					sessionId = StringUtils.getSessionId(session);
					if (!app.userConfig.user_sessionid.equals(sessionId)) {
						sendRequest(12);
					}
				} else {
					cookieHelper.clearSession();
					app.userConfig = null;
				}
			}
			break;
		case 9: // order info
			// Starts an order payment. The result arrives on payHandler (an AlipayResultHandler),
			// and onPaySuccess reloads the page.
			OrderInfo orderInfo = (OrderInfo) msg.obj;
			payHelper = new PayHelper(activity, orderInfo.order_sn,
					orderInfo.order_amount, orderInfo.order_subject, payHandler);
			payHelper.pay();
			break;
		case 10: // union pay info
			String pay = (String) msg.obj;
			// The reply string is passed straight to startUnionPay. onActivityResult then reads a
			// pay_result extra.
			new PayHelper(activity, null, null, null, null)
					.startUnionPay(pay);
			break;
		case 16: // nick name set
			// After the nickname is saved, the chat manager opens directly if chat is already
			// logged in. Otherwise an XMPP connection is started with buildLoginConfig and the
			// dialog is handed to the host, which must be a WebViewActivity for the cast to hold.
			popupWindow.dismiss();
			if (app.isLoggedIn) {
				Intent chatManager = new Intent(activity,
						ChatManagerActivity.class);
				activity.startActivity(chatManager);
			} else {
				loadingDialog.show();
				XmppConnectionManager.getInstance().connect(buildLoginConfig());
				((WebViewActivity) getActivity()).startChatLogin(loadingDialog);
			}
			break;
		case 17: // image uploaded
			// The uploaded URL is shown in the slider at once, and request 18 then saves it to the
			// profile. userConfig.head_image changes only when reply 18 arrives.
			headImageUrl = msg.obj.toString();
			RoundedImageView head = (RoundedImageView) sliderView
					.findViewById(R.id.iv_header_login_on_slider);
			imageLoader.displayImage(headImageUrl, head);
			sendRequest(18);
			break;
		case 18: // head image set
			app.userConfig.head_image = headImageUrl;
			break;
		case 19: // share content
			// Uses the static shareMode chosen by the popup item that sent request 19.
			if (1 == shareMode) {
				shareText(msg.obj.toString());
			} else if (2 == shareMode) {
				ApiUtils.shareToWechat(app, activity, msg.obj.toString());
			}
			break;
		default:
			break;
		}
		return super.handleMessage(msgWhat, msg);
	}

	/**
	 * Shows the loading dialog, then builds a new message and a fresh parameter object for each
	 * call. An unknown number closes the dialog again but still reaches super.sendRequest. A
	 * JSONException is only printed, and the request is still sent with whatever parameters were
	 * already added.
	 */
	@Override
	public void sendRequest(int msgWhat) {
		loadingDialog.show();
		sendMessage = handler.obtainMessage();
		requestParams = new JSONObject();
		try {
			switch (msgWhat) {
			// 登录请求
			case 1:
				requestParams.put("username",
						userPrefs.getString("user_name", ""));
				
				// The stored password goes through CryptoUtil.swapSegments and then
				// StringUtils.removeChars before it is sent.
				String ecodePsd = userPrefs.getString("user_psd", "");
				String decodePsd = CryptoUtil.swapSegments(ecodePsd);
				String password = StringUtils.removeChars(decodePsd); 
				requestParams.put("password", password);
				
				requestParams.put("act",
						"login");
				break;
			case 9:
				requestParams.put("act",
						"order_info");
				// The value sent is orderId in both branches. Only the key changes with
				// mealOrderId.
				if (null == mealOrderId) {
					requestParams.put("order_id", orderId);
				} else {
					requestParams.put("meal_order_id",orderId);
				}
				break;
			case 10:
				requestParams.put("act", "union_pay");
				requestParams.put("id", orderId);
				break;
			case 11:
				requestParams.put("act",
						"mejust_config");
				break;
			case 12:
				requestParams.put("act",
						"user_config");
				requestParams.put("user_sessionid", sessionId);
				break;
			case 16:
				requestParams.put("act",
						"set_nickname");
				requestParams.put("phone",
						app.userConfig.user_name);
				requestParams.put("nickname", nickName);
				break;
			case 17:
				// If compression returns null, the dialog is closed and the method returns before
				// super.sendRequest, so no upload is sent.
				encodedImage = ImageUtil.compressToUpload(imageFile
						.getPath());
				if (encodedImage == null) {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					return;
				}
				requestParams.put("act",
						"upload_image");
				requestParams.put("file", encodedImage);
				break;
			case 18:
				requestParams.put("act",
						"set_head_image");
				requestParams.put("phone",
						app.userConfig.user_name);
				requestParams.put("image_url", headImageUrl);
				break;
			case 19:
				requestParams.put("act",
						"share_api");
				// Shares the page that is open now, not homeUrl.
				requestParams.put("share_url", webView.getUrl());
				break;
			default:
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.sendRequest(msgWhat);
	}

	/**
	 * Any result that carries data is treated as a payment result. pay_result is compared without
	 * regard to case, and a value other than success, fail or cancel gives a dialog with an empty
	 * message.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			String info = "";
			String msg = "";
			/* 统一返回交易结果 */
			String str = data.getExtras().getString("pay_result");
			if (str.equalsIgnoreCase("success")) {
				msg = "支付成功！";
			} else if (str.equalsIgnoreCase("fail")) {
				msg = "支付失败！";
			} else if (str.equalsIgnoreCase("cancel")) {
				msg = "用户取消了支付";
			}
			info += msg;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("支付结果通知");
			builder.setMessage(info);
			builder.setInverseBackgroundForced(true);
			builder.setNegativeButton("确定",
					new PayResultDismissListener(SliderWebFragment.this));
			builder.create().show();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * The camera result leads to startCrop, and the crop result (also used by a gallery pick,
	 * which crops while picking) leads to the upload. resultCode is not read, and any exception is
	 * only printed.
	 */
	public void handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		try {
			switch (requestCode) {
			case REQUEST_CAMERA:
				startCrop();
				break;
			case REQUEST_CROP:
				// Upload only when a capture or pick has already set imageUri, since
				// sendRequest(17) reads imageFile.
				if (imageUri != null) {
					sendRequest(17);
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Order matters here. App config is requested first when it is missing or its shop URL is
	 * invalid. Then the session is handled: if it is still valid and no user config exists, it is
	 * restored from the cookie or cleared; if it has expired, the user config is dropped and, when
	 * "remember" is set, login is sent again. Finally the slider header is refreshed and any
	 * pending home page is loaded.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Each resume acquires the FULL_WAKE_LOCK created in onCreateView; each pause releases it.
		AppState.requestType = 6;
		wakeLock.acquire();
		// Every onClick action needs url_wei_shop to be a valid http(s) URL, so the config is
		// fetched again while it is not.
		if ((null == app.mejustConfig)
				|| !URLUtil
						.isNetworkUrl(app.mejustConfig.mejustOther.url_wei_shop)) {
			sendRequest(11);
		} 
		if (!AppState.sessionExpired) {
			if (null == app.userConfig) {
				CookieHelper cookieHelper = new CookieHelper(activity
						.getApplicationContext());
				String session = cookieHelper.getSessionCookie();
				if ((session != null) && session.contains("user_sessionid")) {
					sessionId = StringUtils.getSessionId(session);
					sendRequest(12);
				} else {
					cookieHelper.clearSession();
					app.userConfig = null;
				}
			}
		} else {
			app.userConfig = null;
			userPrefs = activity.getSharedPreferences(
					"user_info", Context.MODE_PRIVATE);
			// Login is sent again only when the user chose to be remembered. Otherwise the header
			// stays logged off.
			if (userPrefs.getBoolean("remember", false)) {
				sendRequest(1);
			}
		}

		if (null != app.userConfig) {
			updateLoginHeader();
			if (!activity.isLoading) {
				sliderView.findViewById(R.id.layout_header_login_off_slider).setVisibility(View.GONE);
				sliderView.findViewById(R.id.layout_header_login_on_slider).setVisibility(View.VISIBLE);
				((TextView) sliderView.findViewById(R.id.text_view_header_login_on_slider)).setText(app.userConfig.user_name);
			}
		} else {
			sliderView.findViewById(R.id.layout_header_login_off_slider).setVisibility(View.VISIBLE);
			sliderView.findViewById(R.id.layout_header_login_on_slider).setVisibility(View.GONE);
		}
		// One-shot flag: cleared before use, so the page at AppState.homeUrl is loaded once per
		// request.
		if (AppState.loadHomeUrl) {
			AppState.loadHomeUrl = false;
			loadUrl(AppState.homeUrl);
		}
	}

	/**
	 * Releases the lock taken in onResume, so the screen may turn off while the fragment is
	 * paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		wakeLock.release();
	}

	/**
	 * All actions need an app config with a valid url_wei_shop. Without one, a tap only sends
	 * request 11 and is then dropped, so the user must tap again once the config arrives.
	 */
	@Override
	public void onClick(View v) {
		if ((null != app.mejustConfig)
				&& URLUtil
						.isNetworkUrl(app.mejustConfig.mejustOther.url_wei_shop)) {
			switch (v.getId()) {
			case R.id.text_view_header_login_off_slider:
				Intent userPage = new Intent(activity, UserActivity.class);
				activity.startActivity(userPage);
				break;
			case R.id.text_view_header_login_on_slider: // the logged-on user's name opens the nickname popup
				if (null != app.userConfig) {
					showPopup(R.layout.popwindow_homepage_set_nick_name);
					popupWindow.showAtLocation(v, Gravity.TOP, 0, 0);
				}
				break;
			case R.id.iv_header_login_on_slider:
				// Picture popup for choosing gallery, camera or cancel. Input-method mode is set
				// so the keyboard is not needed while it is open.
				showPopup(R.layout.popwindow_choice_picture);
				popupWindow
						.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
				popupWindow.showAtLocation(v, Gravity.TOP, 0, 0);
				break;
			// With a loaded config and a valid URL, the drawer closes and the personal center
			// opens. Otherwise only the user config is fetched from the cookie session, and a
			// second tap is needed after reply 12.
			case R.id.text_view_person_center_slider:
				if ((null != app.userConfig)
						&& URLUtil.isNetworkUrl(app.userConfig.url_user_center)) {
					menuDrawer.toggleMenu();
					loadUrl(app.userConfig.url_user_center);
					titleView.setText(activity.getResources().getString(
							R.string.slider_person_center));
				} else {
					CookieHelper cookieHelper = new CookieHelper(activity
							.getApplicationContext());
					String session = cookieHelper.getSessionCookie();
					if ((session != null) && session.contains("user_sessionid")) {
						sessionId = StringUtils.getSessionId(session);
						sendRequest(12);
					}
				}
				break;
			// Same pattern as the personal center, for the cart page.
			case R.id.text_view_person_cart_slider:
				if ((null != app.userConfig)
						&& URLUtil.isNetworkUrl(app.userConfig.url_self_cart_list)) {
					menuDrawer.toggleMenu();
					loadUrl(app.userConfig.url_self_cart_list);
					titleView.setText(activity.getResources().getString(
							R.string.slider_person_cart));
				} else {
					CookieHelper cookieHelper = new CookieHelper(activity
							.getApplicationContext());
					String session = cookieHelper.getSessionCookie();
					if ((session != null) && session.contains("user_sessionid")) {
						sessionId = StringUtils.getSessionId(session);
						sendRequest(12);
					}
				}
				break;
			// Logging out drops the user config, clears the remember flag and the stored password
			// (the user name stays), clears the session cookie and shows the logged-off header.
			// commit writes the change at once.
			case R.id.text_view_person_logon_out_slider:
				app.userConfig = null;
				SharedPreferences.Editor editor = activity.getSharedPreferences(
						"user_info", Context.MODE_PRIVATE).edit();
				editor.putBoolean("remember", false);
				editor.remove("user_psd");
				editor.commit();
				new CookieHelper(activity.getApplicationContext())
						.clearSession();
				sliderView.findViewById(R.id.layout_header_login_off_slider)
						.setVisibility(View.VISIBLE);
				sliderView.findViewById(R.id.layout_header_login_on_slider)
						.setVisibility(View.GONE);
				activity.isLoading = false;
				break;
			case R.id.text_view_goods_slider:
				sliderTab = 0;
				highlightSliderItem(v.getId());
				break;
			case R.id.text_view_shop_slider:
				sliderTab = 1;
				highlightSliderItem(v.getId());
				break;
			case R.id.text_view_comm_slider:
				sliderTab = 2;
				highlightSliderItem(v.getId());
				break;
			case R.id.img_search_button_slider:
				// The goods list is the default. Tabs 1 and 2 replace both URL and title. The
				// keyword is encoded and appended after "&keywords=", so each base URL must already
				// hold a query, e.g. "list?a=1" becomes "list?a=1&keywords=red%20shoes".
				String keyword = Uri.encode(""
						+ ((EditText) sliderView.findViewById(R.id.edit_text_search_slider)).getText());
				String searchUrl;
				String title;
				searchUrl = app.mejustConfig.mejustOther.url_search_goods_list;
				title = activity.getResources().getString(
						R.string.slider_goods);
				searchUrl = searchUrl.concat("&keywords=").concat(keyword);
				// Tabs 1 and 2 overwrite the goods URL and title built above. Any other tab keeps
				// the goods search.
				switch (sliderTab) {
				case 1:
					searchUrl = app.mejustConfig.mejustOther.url_search_shop_list;
					title = activity.getResources().getString(
							R.string.slider_shop);
					searchUrl = searchUrl.concat("&keywords=").concat(keyword);
					break;
				case 2:
					searchUrl = app.mejustConfig.mejustOther.url_search_community_list;
					title = activity.getResources().getString(
							R.string.slider_community);
					searchUrl = searchUrl.concat("&keywords=").concat(keyword);
					break;
				default:
					break;
				}
				menuDrawer.toggleMenu();
				loadUrl(searchUrl);
				titleView.setText(title);
				break;
			case R.id.text_view_home_page_slider:
				menuDrawer.toggleMenu();
				// Also written to AppState.homeUrl, so a later onResume with loadHomeUrl set loads
				// this page.
				AppState.homeUrl = "http://www.webshop.example/wap2/";
				loadUrl(AppState.homeUrl);
				break;
			case R.id.text_view_meal_page_slider:
				menuDrawer.toggleMenu();
				loadUrl(app.mejustConfig.mejustOther.url_meal_page);
				titleView.setText(activity.getResources().getString(R.string.slider_meal));
				break;
			case R.id.text_view_open_shop_page_slider:
				// If the supplier package cannot be launched, its download page is opened in the
				// WebView instead.
				if (!activity.launchApp("com.mejust.supplier")) {
					menuDrawer.toggleMenu();
					loadUrl(app.mejustConfig.mejustOther.supplier_download_page);
					titleView.setText(activity.getResources().getString(R.string.download));
				}
				break;
			case R.id.text_view_more_page_slider:
				menuDrawer.toggleMenu();
				Intent setPage = new Intent(activity, SettingActivity.class);
				activity.startActivity(setPage);
				break;
			case R.id.img_web_back:
				// Goes back in the WebView history first. Only on the first page does the back
				// button leave the activity.
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					activity.onBackPressed();
				}
				break;
			case R.id.img_web_refresh:
				reload();
				break;
			case R.id.img_web_share:
				showPopup(R.layout.popwindow_web_view_action);
				popupWindow
						.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
				int location[] = new int[2];
				v.getLocationOnScreen(location);
				// Places the popup just above the button: y is the button's top minus the popup
				// height. For example, a button top at 1800 px and 137 dp at 3x density (411 px)
				// give y = 1389.
				popupWindow.showAtLocation(v, Gravity.NO_GRAVITY,
						location[0], location[1] - popupWindow.getHeight());
				break;
			case R.id.mejust_from_photo:
				popupWindow.dismiss();
				// Both picture sources write to external storage, so the action stops with a toast
				// when it is not writable.
				if (!DeviceUtil.isSdcardWritable()) {
					app.showToast("未找到SDCard");
					break;
				}
				pickImage();
				break;
			case R.id.mejust_from_camera:
				popupWindow.dismiss();
				if (!DeviceUtil.isSdcardWritable()) {
					app.showToast("未找到SDCard");
					break;
				}
				takePhoto();
				break;
			case R.id.mejust_from_cancle:
				popupWindow.dismiss();
				break;
			case R.id.button_home_pop_nick_name:
				EditText editText = (EditText) popupView
						.findViewById(R.id.edit_text_home_pop_nick_name);
				nickName = editText.getText().toString();
				// An empty nickname only shows a hint. Request 16 is sent only for non-empty text.
				if (nickName == null || "".equals(nickName)) {
					app.showToast(getResources().getString(
							R.string.tips_set_nick_name));
				} else {
					sendRequest(16);
				}
				break;
			case R.id.layout_back_home:
				popupWindow.dismiss();
				AppState.homeUrl = "http://www.webshop.example/wap2/";
				loadUrl(AppState.homeUrl);
				break;
			case R.id.layout_share:
				popupWindow.dismiss();
				// The mode is static and is read only when reply 19 arrives.
				shareMode = 1;
				sendRequest(19);
				break;
			case R.id.layout_friend_circle:
				popupWindow.dismiss();
				shareMode = 2;
				sendRequest(19);
				break;
			case R.id.img_view_top_layout_menu:
				menuDrawer.toggleMenu();
				break;
			default:
				break;
			}
		} else {
			sendRequest(11);
		}
	}

	/**
	 * take pictures from gallery
	 */
	protected void pickImage() {
		try {
			// Make sure the upload directory exists.
			File imageDir = new File(Environment.getExternalStorageDirectory(),
					"webshop" + File.separator + "upload");
			if (!imageDir.exists()) {
				imageDir.mkdirs();
			}
			// Define the file-name to save the picked image
			DateFormat dateFormat = new SimpleDateFormat(
					"yyyyMMdd_HHmmss", Locale.getDefault());
			String timeStamp = dateFormat.format(new Date());
			imageFile = new File(imageDir, "img" + timeStamp + ".jpg");
			if (!imageFile.exists()) {
				imageFile.createNewFile();
			}
			imageUri = Uri.fromFile(imageFile);
			Intent intent = buildPickIntent();
			// Uses REQUEST_CROP because the pick intent already crops, so the result goes straight
			// to upload without startCrop.
			getActivity().startActivityForResult(intent, REQUEST_CROP);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * take pictures from the camera
	 */
	protected void takePhoto() {
		// Uses the same folder and file naming as pickImage. The camera writes the full photo to
		// imageUri, and the REQUEST_CAMERA result then leads to startCrop. Only
		// ActivityNotFoundException and IOException are caught, and both are only printed.
		try {
			File imageDir = new File(Environment.getExternalStorageDirectory(),
					"webshop" + File.separator + "upload"
							+ File.separator);
			Intent takePictureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			/* Make sure the upload directory exists. */
			if (!imageDir.exists()) {
				imageDir.mkdirs();
			}
			DateFormat dateFormat = new SimpleDateFormat(
					"yyyyMMdd_HHmmss", Locale.getDefault());
			String timeStamp = dateFormat.format(new Date());
			imageFile = new File(imageDir, "img" + timeStamp + ".jpg");
			if (!imageFile.exists()) {
				imageFile.createNewFile();
			}
			imageUri = Uri.fromFile(imageFile);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			takePictureIntent
					.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			getActivity().startActivityForResult(takePictureIntent, REQUEST_CAMERA);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
