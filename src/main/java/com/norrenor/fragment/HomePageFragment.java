/*
 * Runs the home screen and its slide-out menu: an auto-scrolling advert banner, three search tabs,
 * shortcut tiles that open pages in WebViewActivity, and login, logout, nickname and avatar
 * handling. Each server call goes out through sendRequest with an integer request type and its
 * reply comes back through handleMessage with the same type, so the two switches must stay in
 * step. Startup runs onResume → MEJUST_CONFIG → handleMessage, which builds the banner and tabs
 * and then checks the cookie session, possibly fetching USER_CONFIG. Avatar changes run openCamera
 * or openGallery → handleActivityResult → UPLOAD_IMAGE → SET_HEAD_IMAGE, sharing imageFile,
 * imageUri and headImageUrl.
 */
package com.norrenor.fragment;

import android.annotation.SuppressLint;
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
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrenor.R;
import com.norrenor.activity.ChatManagerActivity;
import com.norrenor.activity.MejustActivity;
import com.norrenor.activity.SettingActivity;
import com.norrenor.activity.UserActivity;
import com.norrenor.activity.WebViewActivity;
import com.norrenor.adapter.HomeTabSwitcher;
import com.norrenor.adapter.ViewListPagerAdapter;
import com.norrenor.bean.AdvertiseArray;
import com.norrenor.bean.ConfigAll;
import com.norrenor.bean.MejustConfig;
import com.norrenor.bean.ScanGoods;
import com.norrenor.bean.UserConfig;
import com.norrenor.openfire.manager.XmppConnectionManager;
import com.norrenor.util.AppState;
import com.norrenor.util.CookieHelper;
import com.norrenor.util.CryptoUtil;
import com.norrenor.util.DeviceUtil;
import com.norrenor.util.ImageUtil;
import com.norrenor.util.StringUtils;
import com.norrenor.widget.RoundedImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import net.simonvt.menudrawer.MenuDrawer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页面Fragment
 */
public class HomePageFragment extends BaseFragment implements View.OnClickListener,
    Runnable
{
    /**
     * Static, so it is shared by every instance; newInstance sets it before the fragment is built,
     * onClick uses it to open and close the menu, and onDestroy clears it.
     */
    private static MenuDrawer menuDrawer;
    
    /**
     * The slide-out menu's root view, set statically by newInstance; onCreateView attaches click
     * listeners to it, so newInstance must run before the fragment's view is created.
     */
    private static View sliderView;
    
    /**
     * Top search box; onClick reads its text only when the home search button is pressed.
     */
    EditText searchEdit;
    
    /**
     * Inflated in onCreateView and nulled in onDestroy; handleMessage ignores replies while it is
     * null, so a reply arriving after destruction does not touch released views.
     */
    View homeView = null;
    
    /**
     * Written by openCamera and openGallery; its path is compressed for upload when the
     * UPLOAD_IMAGE request is sent.
     */
    private File imageFile;// 照片临时存放
    
    /**
     * File URI of imageFile, used as the output target of the camera, picker and crop intents;
     * handleActivityResult uploads only when it is non-null.
     */
    private Uri imageUri;
    
    /**
     * Path returned by ImageUtil.compressToUpload; null stops the upload before any request goes
     * out.
     */
    private String uploadPath = null;
    
    /**
     * Nickname typed into the popup, sent by the SET_NICK_NAME request.
     */
    private String nickName;
    
    /**
     * URL returned by the UPLOAD_IMAGE reply; sent with SET_HEAD_IMAGE and copied into the user
     * config when that reply arrives.
     */
    private String headImageUrl;
    
    /**
     * Session id parsed from the stored cookie; sent as user_sessionid in the USER_CONFIG request
     * and compared with the cached user's id.
     */
    private String sessionId;
    
    /**
     * Non-URL text from the keyword result in onActivityResult, sent by request type 8.
     */
    private String searchKeyword;
    
    /**
     * Screen wake lock: acquired in onResume, released in onPause and onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    
    /**
     * 轮播条的Pager
     */
    ViewPager bannerPager = null;
    
    /**
     * 轮播条页面
     */
    ArrayList<ImageView> bannerViews = null;
    
    /**
     * One dot per banner page, in banner order; scrollBanner uses its length as the page count for
     * wrap-around.
     */
    ImageView[] indicatorViews = null;
    
    /**
     * Stays null until the first initBanner call, which creates it and starts the scroll loop;
     * later initBanner calls find it set and do not start a second loop.
     */
    private Handler bannerHandler = null;
    
    /**
     * Index of the next banner page to show, kept in the range 0 to page count minus one by
     * scrollBanner.
     */
    AtomicInteger bannerIndex = new AtomicInteger(0);
    
    /**
     * Holds the goods, shop and community tab fragments in tab order; initTabs fills it once, and
     * handleMessage uses emptiness to tell whether the tabs still need building.
     */
    public List tabFragments = new ArrayList();
    
    /**
     * At most one popup exists at a time: replacePopup dismisses the old one before createPopup
     * builds the next.
     */
    private PopupWindow popupWindow = null;
    
    /**
     * Root view of the current popup; onClick reads the nickname field from it.
     */
    private View popupView = null;
    
    /**
     * 当前选前的搜索类型，0商品，1商家，2社区
     */
    protected int categoryType = 0;
    
    /** 侧滑栏中选中的搜索类型 */
    private int sliderType = 0;
    
    /**
     * Radio group that HomeTabSwitcher switches the three tab fragments with.
     */
    private RadioGroup tabsGroup;
    
    /**
     * Assigned only in onResume when the session has expired; request type 1 reads the saved user
     * name and password from it, so that request depends on that path having run first.
     */
    private SharedPreferences userPrefs;
    
    /**
     * Passed to the host activity's startActivityForResult; the result comes back through
     * handleActivityResult, which then starts the crop step.
     */
    private static final int REQUEST_CAMERA = 1006;
    
    /**
     * Used for both the crop intent and the gallery pick (which crops itself); its result triggers
     * the avatar upload.
     */
    private static final int REQUEST_CROP = 1007;
    
    /**
     * Request types shared by sendRequest, which builds the parameters, and handleMessage, which
     * applies the reply; the two values must match on both sides.
     */
    private static final int MEJUST_CONFIG = 11;
    
    private static final int USER_CONFIG = 12;
    
    private static final int SET_NICK_NAME = 16;
    
    private static final int UPLOAD_IMAGE = 17;
    
    private static final int SET_HEAD_IMAGE = 18;
    
    /**
     * Marker searched for in the raw cookie string; if it is absent the stored session counts as
     * gone.
     */
    private static final String COOKIE_NAME = "user_sessionid";
    
    /**
     * 更新侧滑栏中的用户名和头像
     */
    private void updateLoginHeader()
    {
        // Shows the cached user's name and loads the avatar URL asynchronously into the slider
        // header; callers must ensure app.userConfig is not null.
        TextView textViewName =
            (TextView)sliderView.findViewById(R.id.text_view_header_login_on_slider);
        textViewName.setText(app.userConfig.user_name);
        RoundedImageView imageLoginHeader =
            (RoundedImageView)sliderView.findViewById(R.id.iv_header_login_on_slider);
        imageLoader.displayImage(app.userConfig.head_image, imageLoginHeader);
    }
    
    /**
     * 初始化Banner
     */
    private void initBanner()
    {
        // Rebuilds the banner from app.mejustConfig.advertiseArray: one cropped ImageView per
        // advert, loaded asynchronously by URL.
        bannerPager = (ViewPager)homeView.findViewById(R.id.pager1);
        ViewGroup group = (ViewGroup)homeView.findViewById(R.id.indicator1);
        bannerViews = new ArrayList<ImageView>();
        
        /**
         * 异步加载轮播图中的图片
         */
        int count = app.mejustConfig.advertiseArray.size();
        for (int i = 0; i < count; i++)
        {
            ImageView imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            AdvertiseArray adv =
                app.mejustConfig.advertiseArray.get(i);
            imageLoader.displayImage(adv.image_url, imageView);
            bannerViews.add(imageView);
        }
        
        // Dots mirror the banner pages one for one; only the first starts focused, matching the
        // pager's first page.
        indicatorViews = new ImageView[bannerViews.size()];
        // Clears any dots left from an earlier call, so a config reload does not pile up duplicate
        // dots.
        group.removeAllViews();
        for (int i = 0; i < count; i++)
        {
            ImageView imageView = new ImageView(activity);
            // Each dot is 15 by 15 pixels, since LinearLayout.LayoutParams takes raw pixels.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(15, 15));
            indicatorViews[i] = imageView;
            
            if (i == 0)
            {
                indicatorViews[i].setImageResource(R.drawable.banner_dian_focus);
            }
            else
            {
                indicatorViews[i].setImageResource(R.drawable.banner_dian_blur);
            }
            group.addView(indicatorViews[i]);
        }
        
        bannerPager.setAdapter(new ViewListPagerAdapter(bannerViews));
        // Listeners get this fragment so they can act on its banner state.
        bannerPager.setOnPageChangeListener(new BannerPageChangeListener(this));
        bannerPager.setOnTouchListener(new BannerTouchListener(this));
        // The scroll loop is started only once per fragment; the handler stays alive for later
        // rebuilds.
        if (bannerHandler == null)
        {
            bannerHandler = new Handler();
            scrollBanner();
        }
    }
    
    /**
     * 滑动Banner
     */
    private void scrollBanner()
    {
        // Without any banner pages there is nothing to scroll, so no callback is posted and the
        // loop stops.
        if (indicatorViews == null || indicatorViews.length <= 0)
        {
            return;
        }
        // Schedules run on this fragment in 3 seconds, then moves the index on. With 3 pages:
        // initBanner bumps 0 to 1, the first run sends 1 and bumps to 2, the next sends 2 and
        // bumps to 3, which is past the last index 2 and wraps to 0.
        bannerHandler.postDelayed(this, 3000);
        bannerIndex.incrementAndGet();
        if (bannerIndex.get() > indicatorViews.length - 1)
        {
            bannerIndex.set(0);
        }
    }
    
    /**
     * 初始化选项卡
     */
    private void initTabs()
    {
        // Tab order must match the categoryType numbering used in onClick: 0 goods, 1 shop, 2
        // community.
        tabFragments.add(new HomeGoodsFragment());
        tabFragments.add(new HomeShopFragment());
        tabFragments.add(new CommunityFragment());
        HomeTabSwitcher switcher =
            new HomeTabSwitcher(activity,
                tabFragments,
                R.id.content,
                tabsGroup);
        switcher.setOnTabSelectListener(new SearchTypeChangeListener(this));
    }
    
    /**
     * Builds a gallery pick that crops to a 1:1 square of 320 by 320 and writes the JPEG into
     * imageUri instead of returning bitmap data, so no separate crop step is needed after it.
     */
    private Intent createPickIntent()
    {
        Intent intent =
            new Intent("android.intent.action.PICK",
                imageUri);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }
    
    /**
     * Crops the photo just taken, reading from imageUri and writing the 320 by 320 square JPEG
     * back to the same URI; its result arrives at handleActivityResult as REQUEST_CROP.
     */
    private void startCrop()
    {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        // Started from the host activity, so the result goes to that activity rather than this
        // fragment's onActivityResult.
        getActivity().startActivityForResult(intent,
            REQUEST_CROP);
    }
    
    /**
     * 创建Fragment实例
     */
    public static HomePageFragment newInstance(MenuDrawer menuDrawer,
        View sliderView)
    {
        // Stores the drawer and slider view in static fields before creating the instance; calling
        // it again replaces them for every instance.
        HomePageFragment.menuDrawer = menuDrawer;
        HomePageFragment.sliderView = sliderView;
        return new HomePageFragment();
    }
    
    /**
     * 改变顶部选项卡上的选中状态
     */
    private void highlightTab(int id)
    {
        // Clears the underline drawable from the two unselected slider tabs and sets the search
        // box hint for the chosen type; callers pass only the three slider tab ids.
        switch (id)
        {
            case R.id.text_view_goods_slider:
                ((TextView)sliderView.findViewById(R.id.text_view_shop_slider)).setCompoundDrawables(null,
                    null,
                    null,
                    null);
                ((TextView)sliderView.findViewById(R.id.text_view_comm_slider)).setCompoundDrawables(null,
                    null,
                    null,
                    null);
                ((EditText)sliderView.findViewById(R.id.edit_text_search_slider)).setHint(activity.getResources()
                    .getString(R.string.home_input_goods_name));
                break;
            case R.id.text_view_shop_slider:
                ((TextView)sliderView.findViewById(R.id.text_view_goods_slider)).setCompoundDrawables(null,
                    null,
                    null,
                    null);
                ((TextView)sliderView.findViewById(R.id.text_view_comm_slider)).setCompoundDrawables(null,
                    null,
                    null,
                    null);
                ((EditText)sliderView.findViewById(R.id.edit_text_search_slider)).setHint(activity.getResources()
                    .getString(R.string.home_input_shop_name));
                break;
            case R.id.text_view_comm_slider:
                ((TextView)sliderView.findViewById(R.id.text_view_goods_slider)).setCompoundDrawables(null,
                    null,
                    null,
                    null);
                ((TextView)sliderView.findViewById(R.id.text_view_shop_slider)).setCompoundDrawables(null,
                    null,
                    null,
                    null);
                ((EditText)sliderView.findViewById(R.id.edit_text_search_slider)).setHint(activity.getResources()
                    .getString(R.string.home_input_comm_name));
                break;
            default:
                break;
        }
        
        // setCompoundDrawables uses the drawable's own bounds, so they are set to its minimum size
        // first; without bounds the underline would not be drawn.
        Drawable cutLine =
            getResources().getDrawable(R.drawable.cut_line_bkg_slider);
        cutLine.setBounds(0,
            0,
            cutLine.getMinimumWidth(),
            cutLine.getMinimumHeight());
        ((TextView)sliderView.findViewById(id)).setCompoundDrawables(null,
            null,
            null,
            cutLine);
    }
    
    /**
     * Dismissing before rebuilding means switching between the picture and nickname popups never
     * leaves two windows open.
     */
    private void replacePopup(int layoutRes)
    {
        if (popupWindow != null)
        {
            popupWindow.dismiss();
            popupWindow = null;
        }
        createPopup(layoutRes);
    }
    
    /**
     * 初始话PopWindow
     */
    private void createPopup(int layoutRes)
    {
        // Inflated with no parent; the full-screen popup is focusable so the nickname field can
        // take keyboard input.
        popupView = activity.getLayoutInflater().inflate(layoutRes, null, false);
        popupWindow =
            new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Only the buttons of the two known layouts are wired to onClick; any other layout gets a
        // popup with no handlers.
        switch (layoutRes)
        {
            case R.layout.popwindow_choice_picture:
                popupView.findViewById(R.id.mejust_from_photo)
                    .setOnClickListener(this);
                popupView.findViewById(R.id.mejust_from_camera)
                    .setOnClickListener(this);
                popupView.findViewById(R.id.mejust_from_cancle)
                    .setOnClickListener(this);
                break;
            case R.layout.popwindow_homepage_set_nick_name:
                popupView.findViewById(R.id.button_home_pop_nick_name)
                    .setOnClickListener(this);
                break;
            default:
                break;
        }
        // 0x000000 has zero alpha, so the background is fully transparent; a background drawable
        // is what lets a PopupWindow close on an outside touch or Back.
        ColorDrawable cd = new ColorDrawable(0x000000);
        popupWindow.setBackgroundDrawable(cd);
        popupWindow.update();
    }
    
    /**
     * Inflates the home layout, wires every clickable view on both the home page and the static
     * slider view to onClick, and sizes the banner; it needs newInstance to have set sliderView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        homeView =
            inflater.inflate(R.layout.fragment_layout_homepage_main, null);
        homeView.findViewById(R.id.img_view_top_layout_menu)
            .setOnClickListener(this);
        homeView.findViewById(R.id.image_comm_home_page)
            .setOnClickListener(this);
        homeView.findViewById(R.id.image_cloud_home_page)
            .setOnClickListener(this);
        homeView.findViewById(R.id.image_promote_home_page)
            .setOnClickListener(this);
        homeView.findViewById(R.id.image_boss_home_page)
            .setOnClickListener(this);
        homeView.findViewById(R.id.button_search_homepage)
            .setOnClickListener(this);
        sliderView.findViewById(R.id.text_view_header_login_off_slider)
            .setOnClickListener(this);
        sliderView.findViewById(R.id.iv_header_login_on_slider)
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
        sliderView.findViewById(R.id.text_view_open_shop_page_slider)
            .setOnClickListener(this);
        sliderView.findViewById(R.id.text_view_more_page_slider)
            .setOnClickListener(this);
        sliderView.findViewById(R.id.text_view_meal_page_slider)
            .setOnClickListener(this);
        
        searchEdit = (EditText)homeView.findViewById(R.id.edit_text_search_home);
        homeView.findViewById(R.id.layout_view_home_check_more)
            .setOnClickListener(this);
        
        RelativeLayout bannerLayout =
            (RelativeLayout)homeView.findViewById(R.id.main_id_1);
        // The banner spans the screen width at half that height: for a 1080-pixel-wide screen it
        // is 540 pixels tall.
        LinearLayout.LayoutParams bannerParams =
            new LinearLayout.LayoutParams(AppState.screenWidth,
                AppState.screenWidth / 2);
        bannerLayout.setLayoutParams(bannerParams);
        
        tabsGroup = (RadioGroup)homeView.findViewById(R.id.tabs_rg);
        // 保持屏幕常亮
        PowerManager pm =
            (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen on while this page is resumed; without reference
        // counting, one release undoes any number of acquires, so the onResume and onPause pairing
        // cannot leak.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "LBSAPI");
        wakeLock.setReferenceCounted(false);
        
        return homeView;
    }
    
    @SuppressLint("HandlerLeak")
    final Handler uiHandler = new BannerHandler(this);
    
    /**
     * Applies each server reply according to its request type, then hands the message on to the
     * base class; every reply first closes the loading dialog that sendRequest opened.
     */
    @Override
    public Object handleMessage(int target, Message msg)
    {
        if (homeView == null)
        {
            return null;
        }
        if (loadingDialog != null && loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
        }
        switch (target)
        {
        // 读取Mejust默认的配置信息
            case MEJUST_CONFIG:
                // The cookie URL has to be known before the session cookie can be written, so it
                // is stored before the user branch below.
                app.mejustConfig = (MejustConfig)msg.obj;
                AppState.cookieUrl = app.mejustConfig.mejustOther.cookie_url;
                if (app.userConfig != null)
                {
                    CookieHelper ch =
                        new CookieHelper(activity.getApplicationContext());
                    AppState.sessionId = app.userConfig.user_sessionid;
                    ch.setSessionCookie(AppState.cookieUrl,
                        AppState.sessionId);
                }
                // The banner is rebuilt on every config reply, but the tabs only when the list is
                // still empty, so a reload does not add a second set of tab fragments.
                initBanner();
                if (tabFragments.isEmpty())
                    initTabs();
                // Brings the cookie and the cached user into line: a cookie session with no cached
                // user fetches that user, a different session id refetches, and a missing session
                // cookie clears both.
                if (app.userConfig == null)
                {
                    CookieHelper cc =
                        new CookieHelper(activity.getApplicationContext());
                    String str = cc.getSessionCookie();
                    if (str != null && str.contains(COOKIE_NAME))
                    {
                        sessionId = StringUtils.getSessionId(str);
                        sendRequest(USER_CONFIG);
                    }
                }
                else
                {
                    CookieHelper cc =
                        new CookieHelper(activity.getApplicationContext());
                    String str = cc.getSessionCookie();
                    if (str != null && str.contains(COOKIE_NAME))
                    {
                        sessionId = StringUtils.getSessionId(str);
                        if (!app.userConfig.user_sessionid.equals(sessionId))
                        {
                            sendRequest(USER_CONFIG);
                        }
                    }
                    else
                    {
                        cc.clearSession();
                        app.userConfig = null;
                    }
                }
                break;
            
            // 读取用户配置信息
            case USER_CONFIG:
                // Stores the fetched user, writes its session into the cookie if the config is
                // known, and switches the slider header to the logged-in layout.
                app.userConfig = (UserConfig)msg.obj;
                AppState.sessionId = app.userConfig.user_sessionid;
                if (app.mejustConfig != null)
                {
                    CookieHelper ch =
                        new CookieHelper(activity.getApplicationContext());
                    AppState.cookieUrl = app.mejustConfig.mejustOther.cookie_url;
                    ch.setSessionCookie(AppState.cookieUrl,
                        AppState.sessionId);
                }
                updateLoginHeader();
                sliderView.findViewById(R.id.layout_header_login_off_slider).setVisibility(View.GONE);
                sliderView.findViewById(R.id.layout_header_login_on_slider).setVisibility(View.VISIBLE);
                break;
            // After the nickname is saved the popup closes; if the chat login has not happened yet
            // it connects and logs in under the loading dialog, otherwise the chat manager opens
            // at once.
            case SET_NICK_NAME:
                popupWindow.dismiss();
                if (!app.isLoggedIn)
                {
                    loadingDialog.show();
                    XmppConnectionManager.getInstance()
                        .connect(buildLoginConfig());
                    ((MejustActivity)getActivity()).startChatLogin(loadingDialog);
                }
                else
                {
                    Intent chatManager =
                        new Intent(activity, ChatManagerActivity.class);
                    activity.startActivity(chatManager);
                }
                break;
            case UPLOAD_IMAGE:
                // The reply object is the uploaded avatar's URL; it is shown at once and then
                // saved to the profile by a SET_HEAD_IMAGE request.
                headImageUrl = msg.obj.toString();
                RoundedImageView imageLoginHeader =
                    (RoundedImageView)sliderView.findViewById(R.id.iv_header_login_on_slider);
                imageLoader.displayImage(headImageUrl,
                    imageLoginHeader);
                sendRequest(SET_HEAD_IMAGE);
                break;
            case SET_HEAD_IMAGE:
                // The local user config picks up the new avatar only after the server confirms it,
                // so updateLoginHeader keeps showing the old URL until then.
                app.userConfig.head_image = headImageUrl;
                break;
            case 8:
                // Reply to the keyword lookup sent from onActivityResult: opens the matched goods
                // page in a web view titled with the goods name.
                ScanGoods scanGoods = (ScanGoods)msg.obj;
                Intent intent =
                    new Intent(activity, WebViewActivity.class);
                intent.putExtra("url", scanGoods.goods_url);
                intent.putExtra("name", scanGoods.goods_name);
                activity.startActivity(intent);
                break;
            case 1:
                // Reply to the automatic login sent from onResume: stores the user, writes the
                // session cookie, clears the expired flag so onResume goes back to the normal
                // path, and shows the logged-in header.
                ConfigAll configAll = (ConfigAll)msg.obj;
                app.userConfig = configAll.userConfig;
                AppState.sessionId = app.userConfig.user_sessionid;
                CookieHelper cc =
                    new CookieHelper(activity.getApplicationContext());
                if (app.mejustConfig != null)
                {
                    AppState.cookieUrl = app.mejustConfig.mejustOther.cookie_url;
                    cc.setSessionCookie(AppState.cookieUrl,
                        AppState.sessionId);
                }
                app.showToast("连接成功");
                AppState.sessionExpired = false;
                updateLoginHeader();
                sliderView.findViewById(R.id.layout_header_login_off_slider).setVisibility(View.GONE);
                sliderView.findViewById(R.id.layout_header_login_on_slider).setVisibility(View.VISIBLE);
                break;
        }
        return super.handleMessage(target, msg);
    }
    
    /**
     * Shows the loading dialog, fills requestParams for the given type and passes it to the base
     * class to send; handleMessage later closes the dialog when the reply arrives.
     */
    @Override
    public void sendRequest(int requestType)
    {
        loadingDialog.show();
        sendMessage = handler.obtainMessage();
        requestParams = new JSONObject();
        try
        {
            switch (requestType)
            {
                // Automatic login with the saved user name and password; the stored password
                // passes through CryptoUtil.swapSegments and then StringUtils.removeChars before
                // sending. userPrefs must already be set by onResume.
                case 1:
                    requestParams.put("username",
                        userPrefs.getString("user_name", ""));
                    requestParams.put("password",
                        StringUtils.removeChars(CryptoUtil.swapSegments(userPrefs.getString("user_psd", ""))));
                    requestParams.put("act", "login");
                    break;
                case MEJUST_CONFIG:
                    requestParams.put("act", "mejust_config");
                    break;
                case USER_CONFIG:
                    requestParams.put("act", "user_config");
                    requestParams.put("user_sessionid", sessionId);
                    break;
                case SET_NICK_NAME:
                    requestParams.put("act", "set_nickname");
                    requestParams.put("phone", app.userConfig.user_name);
                    requestParams.put("nickname", nickName);
                    break;
                case UPLOAD_IMAGE:
                    // Compresses the chosen image first; if that yields no path the dialog is
                    // closed and the method returns without calling the base class, so nothing is
                    // sent.
                    uploadPath = ImageUtil.compressToUpload(imageFile.getPath());
                    if (uploadPath == null)
                    {
                        if (loadingDialog != null && loadingDialog.isShowing())
                        {
                            loadingDialog.dismiss();
                        }
                        return;
                    }
                    requestParams.put("act", "upload_image");
                    requestParams.put("file", uploadPath);
                    break;
                case SET_HEAD_IMAGE:
                    requestParams.put("act", "set_head_image");
                    requestParams.put("phone", app.userConfig.user_name);
                    requestParams.put("image_url", headImageUrl);
                    break;
                case 8:
                    // Free-text lookup used by the keyword result in onActivityResult.
                    requestParams.put("value", searchKeyword);
                    requestParams.put("act", "goods_search");
                    break;
                default:
                    // An unknown type only closes the dialog; the base class is still called after
                    // the switch.
                    if (loadingDialog != null && loadingDialog.isShowing())
                    {
                        loadingDialog.dismiss();
                    }
                    break;
            }
        }
        catch (JSONException e)
        {
            // A JSON error is only logged; the base class is still called with whatever parameters
            // were added.
            e.printStackTrace();
        }
        super.sendRequest(requestType);
    }
    
    /**
     * Only the result with request code 108 and result code 109 is handled; its "keywords" extra
     * is treated as a URL or a search term.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 108 && resultCode == 109)
        {
            String url = data.getStringExtra("keywords");
            if (!url.contains("?"))
            {
                url.concat("?");
            }
            if (url.startsWith("http"))
            {
                Intent intentOpen =
                    new Intent(activity, WebViewActivity.class);
                intentOpen.putExtra("url", url);
                intentOpen.putExtra("name", "示例商城");
                activity.startActivity(intentOpen);
            }
            else if (url.startsWith("www"))
            {
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("url", "http://" + url);
                intent.putExtra("name", "示例商城");
                activity.startActivity(intent);
            }
            else
            {
                searchKeyword = url;
                sendRequest(8);
            }
        }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }
    
    /**
     * 打开广告链接
     */
    protected void openAdvertise(int position)
    {
        // Opens the jump URL of the advert at the given banner position; the position must be
        // inside advertiseArray.
        Intent intent = new Intent(activity, WebViewActivity.class);
        AdvertiseArray adv =
            app.mejustConfig.advertiseArray.get(position);
        intent.putExtra("url", adv.jump_url);
        activity.startActivity(intent);
    }
    
    /**
     * Entry point for the camera and crop results, which go to the host activity because both were
     * started from it. A camera result leads to the crop step; a crop result uploads only if
     * imageUri was set by openCamera or openGallery. Any exception is logged and the rest is
     * skipped.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent intent)
    {
        try
        {
            switch (requestCode)
            {
                case REQUEST_CAMERA:
                    startCrop();
                    break;
                case REQUEST_CROP:
                    if (imageUri != null)
                    {
                        sendRequest(UPLOAD_IMAGE);
                    }
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // A one-shot flag: if set it is cleared first, then the web view opens once.
        AppState.requestType = 4;
        if (AppState.loadHomeUrl)
        {
            AppState.loadHomeUrl = false;
            activity.startActivity(new Intent(activity, WebViewActivity.class));
        }
        // The header is refreshed from the cached user; the name and layout switch are skipped
        // while the activity reports it is still loading.
        if (app.userConfig != null)
        {
            updateLoginHeader();
        }
        if (app.userConfig != null)
        {
            if (!activity.isLoading)
            {
                sliderView.findViewById(R.id.layout_header_login_off_slider)
                    .setVisibility(View.GONE);
                sliderView.findViewById(R.id.layout_header_login_on_slider)
                    .setVisibility(View.VISIBLE);
                TextView textViewName =
                    (TextView)sliderView.findViewById(R.id.text_view_header_login_on_slider);
                textViewName.setText(app.userConfig.user_name);
            }
        }
        else
        {
            sliderView.findViewById(R.id.layout_header_login_off_slider)
                .setVisibility(View.VISIBLE);
            sliderView.findViewById(R.id.layout_header_login_on_slider)
                .setVisibility(View.GONE);
        }
        // Held only while the page is in the foreground; onPause releases it.
        wakeLock.acquire();
        // An expired session drops the cached user and, only if "remember" was saved, logs in
        // again with request type 1; its reply lands in handleMessage case 1.
        if (AppState.sessionExpired)
        {
            app.userConfig = null;
            userPrefs =
                activity.getSharedPreferences("user_info", Context.MODE_PRIVATE);
            boolean autoLogin = userPrefs.getBoolean("remember", false);
            if (autoLogin)
            {
                sendRequest(1);
            }
        }
        else
        {
            // The config is refetched when missing or when its url_wei_shop is not an http or
            // https URL; otherwise the cookie and cached user are brought into line exactly as in
            // the MEJUST_CONFIG reply.
            if (app.mejustConfig == null
                || !URLUtil.isNetworkUrl(app.mejustConfig.mejustOther.url_wei_shop))
            {
                sendRequest(MEJUST_CONFIG);
            }
            else
            {
                if (app.userConfig == null)
                {
                    CookieHelper cc =
                        new CookieHelper(activity.getApplicationContext());
                    String str = cc.getSessionCookie();
                    if (str != null && str.contains(COOKIE_NAME))
                    {
                        sessionId = StringUtils.getSessionId(str);
                        sendRequest(USER_CONFIG);
                    }
                }
                else
                {
                    CookieHelper cc =
                        new CookieHelper(activity.getApplicationContext());
                    String str = cc.getSessionCookie();
                    if (str != null && str.contains(COOKIE_NAME))
                    {
                        sessionId = StringUtils.getSessionId(str);
                        if (!app.userConfig.user_sessionid.equals(sessionId))
                        {
                            sendRequest(USER_CONFIG);
                        }
                    }
                    else
                    {
                        cc.clearSession();
                        app.userConfig = null;
                    }
                }
            }
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // Stops location updates from the map location API along with the wake lock when the page
        // leaves the foreground.
        wakeLock.release();
        com.tencent.tencentmap.lbssdk.TencentMapLBSApi.getInstance().removeLocationUpdate();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The static drawer and slider references are cleared so they do not outlive this
        // fragment; another newInstance call must set them before a new view is built.
        sliderView = null;
        menuDrawer = null;
        bannerPager = null;
        bannerViews = null;
        indicatorViews = null;
        // The lock may already be released by onPause, so it is released only while still held.
        if (wakeLock.isHeld())
        {
            wakeLock.release();
        }
        com.tencent.tencentmap.lbssdk.TencentMapLBSApi.getInstance().removeLocationUpdate();
        // Clearing homeView makes handleMessage ignore replies that arrive after this point.
        homeView = null;
    }
    
    /**
     * Handles every click on the home page, slider and popups. Until a config with a valid
     * url_wei_shop is loaded, any click only refetches the config and does nothing else.
     */
    @Override
    public void onClick(View v)
    {
        if (app.mejustConfig == null
            || !URLUtil.isNetworkUrl(app.mejustConfig.mejustOther.url_wei_shop))
        {
            sendRequest(MEJUST_CONFIG);
        }
        else
        {
            String url;
            String name;
            switch (v.getId())
            {
            // 主页面顶部搜索商品
                case R.id.button_search_homepage:
                    // The keyword is percent-encoded and appended as an extra query parameter, so
                    // the config URL must already contain a query: for input red tea the URL ends
                    // with &keywords=red%20tea.
                    String keyword = Uri.encode(searchEdit.getText() + "");
                    url =
                        app.mejustConfig.mejustOther.url_search_goods_list.concat("&keywords=")
                            .concat(keyword);
                    name =
                        activity.getResources()
                            .getString(R.string.slider_goods);
                    // Goods is the default; categoryType 1 switches to shop and 2 to community,
                    // and any other value stays on goods.
                    switch (categoryType)
                    {
                        case 1:
                            url =
                                app.mejustConfig.mejustOther.url_search_shop_list.concat("&keywords=")
                                    .concat(keyword);
                            name =
                                activity.getResources()
                                    .getString(R.string.slider_shop);
                            break;
                        case 2:
                            url =
                                app.mejustConfig.mejustOther.url_search_community_list.concat("&keywords=")
                                    .concat(keyword);
                            name =
                                activity.getResources()
                                    .getString(R.string.slider_community);
                            break;
                    }
                    Intent intent =
                        new Intent(activity, WebViewActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("name", name);
                    activity.startActivity(intent);
                    break;
                case R.id.image_comm_home_page:
                    Intent intentComm =
                        new Intent(activity, WebViewActivity.class);
                    intentComm.putExtra("url", app.mejustConfig.mejustOther.url_community);
                    intentComm.putExtra("name", activity.getResources().getString(R.string.community));
                    activity.startActivity(intentComm);
                    break;
                case R.id.image_cloud_home_page:
                    Intent intentCloud =
                        new Intent(activity, WebViewActivity.class);
                    intentCloud.putExtra("url",
                        app.mejustConfig.mejustOther.url_mejust_shop);
                    intentCloud.putExtra("name",
                        activity.getResources()
                            .getString(R.string.mejust_shop));
                    activity.startActivity(intentCloud);
                    break;
                case R.id.image_promote_home_page:
                    Intent intentPromote =
                        new Intent(activity, WebViewActivity.class);
                    intentPromote.putExtra("url", app.mejustConfig.mejustOther.url_newest_goods);
                    intentPromote.putExtra("name", activity.getResources().getString(R.string.new_promote));
                    activity.startActivity(intentPromote);
                    break;
                case R.id.image_boss_home_page:
                    Intent intentBoss =
                        new Intent(activity, WebViewActivity.class);
                    intentBoss.putExtra("url", app.mejustConfig.mejustOther.url_boss);
                    intentBoss.putExtra("name",
                        activity.getResources()
                            .getString(R.string.boss));
                    activity.startActivity(intentBoss);
                    break;
                case R.id.layout_view_home_check_more:
                    // Opens the "more" page for the current category; values other than 0, 1 and 2
                    // do nothing.
                    switch (categoryType)
                    {
                        case 0:
                            Intent intentOpen =
                                new Intent(activity, WebViewActivity.class);
                            intentOpen.putExtra("url",
                                app.mejustConfig.mejustOther.url_more_goods);
                            intentOpen.putExtra("name",
                                activity.getResources()
                                    .getString(R.string.slider_goods));
                            activity.startActivity(intentOpen);
                            break;
                        case 1:
                            intent =
                                new Intent(activity, WebViewActivity.class);
                            intent.putExtra("url",
                                app.mejustConfig.mejustOther.url_more_shop);
                            intent.putExtra("name",
                                activity.getResources()
                                    .getString(R.string.slider_shop));
                            activity.startActivity(intent);
                            break;
                        case 2:
                            intent = new Intent(activity, WebViewActivity.class);
                            intent.putExtra("url",
                                app.mejustConfig.mejustOther.url_more_commiunity);
                            intent.putExtra("name",
                                activity.getResources()
                                    .getString(R.string.slider_community));
                            activity.startActivity(intent);
                            break;
                    }
                    break;
                
                // 跳转到登录页面
                case R.id.text_view_header_login_off_slider:
                    Intent intentLogin =
                        new Intent(activity, UserActivity.class);
                    activity.startActivity(intentLogin);
                    break;
                
                case R.id.img_view_top_layout_menu:
                    menuDrawer.toggleMenu();
                    break;
                
                case R.id.iv_header_login_on_slider:
                    // Tapping the avatar offers gallery, camera or cancel; text input is not
                    // needed in this popup.
                    replacePopup(R.layout.popwindow_choice_picture);
                    popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                    popupWindow.showAtLocation(v, Gravity.TOP, 0, 0);
                    break;
                
                case R.id.text_view_header_login_on_slider:
                    replacePopup(R.layout.popwindow_homepage_set_nick_name);
                    popupWindow.showAtLocation(v, Gravity.TOP, 0, 0);
                    break;
                
                // Both image sources need writable external storage for the temporary file, so the
                // popup closes and the action stops with a toast when it is not.
                case R.id.mejust_from_photo:
                    popupWindow.dismiss();
                    if (!DeviceUtil.isSdcardWritable())
                    {
                        app.showToast("未找到SDCard");
                        break;
                    }
                    openGallery();
                    break;
                case R.id.mejust_from_camera:
                    popupWindow.dismiss();
                    if (!DeviceUtil.isSdcardWritable())
                    {
                        app.showToast("未找到SDCard");
                        break;
                    }
                    openCamera();
                    break;
                case R.id.mejust_from_cancle:
                    popupWindow.dismiss();
                    break;
                
                case R.id.text_view_person_center_slider:
                    // The personal center and cart need a logged-in user; without one the tap is
                    // ignored and the menu stays open.
                    if (app.userConfig == null)
                        break;
                    menuDrawer.toggleMenu();
                    Intent intentPersonCenter =
                        new Intent(activity, WebViewActivity.class);
                    intentPersonCenter.putExtra("url",
                        app.userConfig.url_user_center);
                    intentPersonCenter.putExtra("name",
                        activity.getResources()
                            .getString(R.string.slider_person_center));
                    activity.startActivity(intentPersonCenter);
                    break;
                
                case R.id.text_view_person_cart_slider:
                    if (app.userConfig == null)
                        break;
                    menuDrawer.toggleMenu();
                    Intent intentCart =
                        new Intent(activity, WebViewActivity.class);
                    intentCart.putExtra("url",
                        app.userConfig.url_self_cart_list);
                    intentCart.putExtra("name",
                        activity.getResources()
                            .getString(R.string.slider_person_cart));
                    activity.startActivity(intentCart);
                    break;
                
                case R.id.text_view_person_logon_out_slider:
                    // Logging out drops the cached user, turns off automatic login and removes the
                    // saved password so onResume cannot log in again, clears the session cookie
                    // and shows the logged-out header.
                    app.userConfig = null;
                    SharedPreferences.Editor editor =
                        activity.getSharedPreferences("user_info", Context.MODE_PRIVATE)
                            .edit();
                    editor.putBoolean("remember", false);
                    editor.remove("user_psd");
                    // commit writes synchronously, so the preferences are updated before the
                    // session is cleared.
                    editor.commit();
                    CookieHelper cc =
                        new CookieHelper(activity.getApplicationContext());
                    cc.clearSession();
                    sliderView.findViewById(R.id.layout_header_login_off_slider)
                        .setVisibility(View.VISIBLE);
                    sliderView.findViewById(R.id.layout_header_login_on_slider)
                        .setVisibility(View.GONE);
                    activity.isLoading = false;
                    break;
                
                case R.id.button_home_pop_nick_name:
                    EditText text =
                        (EditText)popupView.findViewById(R.id.edit_text_home_pop_nick_name);
                    // Appending an empty string leaves the text unchanged; only an empty entry
                    // shows the tip, anything else is sent as the new nickname.
                    nickName = text.getText().toString() + "";
                    if (nickName == null || "".equals(nickName))
                    {
                        app.showToast(getResources().getString(R.string.tips_set_nick_name));
                    }
                    else
                    {
                        sendRequest(SET_NICK_NAME);
                    }
                    break;
                
                // The slider keeps its own search type, apart from the home tabs' categoryType;
                // highlightTab updates the underline and hint to match.
                case R.id.text_view_goods_slider:
                    sliderType = 0;
                    highlightTab(R.id.text_view_goods_slider);
                    break;
                case R.id.text_view_shop_slider:
                    sliderType = 1;
                    highlightTab(R.id.text_view_shop_slider);
                    break;
                case R.id.text_view_comm_slider:
                    sliderType = 2;
                    highlightTab(R.id.text_view_comm_slider);
                    break;
                case R.id.img_search_button_slider:
                    // Same URL building as the home search box, but driven by sliderType and the
                    // slider's own text field; the menu closes first.
                    menuDrawer.toggleMenu();
                    keyword =
                        Uri.encode(((EditText)sliderView.findViewById(R.id.edit_text_search_slider)).getText()
                            + "");
                    url =
                        app.mejustConfig.mejustOther.url_search_goods_list.concat("&keywords=")
                            .concat(keyword);
                    name =
                        activity.getResources()
                            .getString(R.string.slider_goods);
                    switch (sliderType)
                    {
                        case 1:
                            url =
                                app.mejustConfig.mejustOther.url_search_shop_list.concat("&keywords=")
                                    .concat(keyword);
                            name =
                                activity.getResources()
                                    .getString(R.string.slider_shop);
                            break;
                        case 2:
                            url =
                                app.mejustConfig.mejustOther.url_search_community_list.concat("&keywords=")
                                    .concat(keyword);
                            name =
                                activity.getResources()
                                    .getString(R.string.slider_community);
                            break;
                    }
                    Intent intentSearch =
                        new Intent(activity, WebViewActivity.class);
                    intentSearch.putExtra("url", url);
                    intentSearch.putExtra("name", name);
                    activity.startActivity(intentSearch);
                    break;
                case R.id.text_view_home_page_slider:
                    menuDrawer.toggleMenu();
                    break;
                case R.id.text_view_open_shop_page_slider:
                    menuDrawer.toggleMenu();
                    // Tries to launch the supplier app by package name; only when that fails is
                    // its download page opened.
                    if (!activity.launchApp("com.mejust.supplier"))
                    {
                        Intent intentSupplier =
                            new Intent(activity, WebViewActivity.class);
                        intentSupplier.putExtra("url",
                            app.mejustConfig.mejustOther.supplier_download_page);
                        intentSupplier.putExtra("name",
                            activity.getResources()
                                .getString(R.string.download));
                        activity.startActivity(intentSupplier);
                    }
                    break;
                case R.id.text_view_meal_page_slider:
                    menuDrawer.toggleMenu();
                    Intent intentMeal =
                        new Intent(activity, WebViewActivity.class);
                    intentMeal.putExtra("url",
                        app.mejustConfig.mejustOther.url_meal_page);
                    intentMeal.putExtra("name",
                        activity.getResources()
                            .getString(R.string.slider_meal));
                    activity.startActivity(intentMeal);
                    break;
                case R.id.text_view_more_page_slider:
                    menuDrawer.toggleMenu();
                    Intent intentMore =
                        new Intent(activity, SettingActivity.class);
                    activity.startActivity(intentMore);
                    break;
            }
        }
    }
    
    /**
     * Called by bannerHandler every 3 seconds: sends the current banner index to uiHandler as the
     * message code, then schedules the next call and advances the index.
     */
    @Override
    public void run()
    {
        uiHandler.sendEmptyMessage(bannerIndex.get());
        scrollBanner();
    }
    
    /**
     * Prepares a file under external storage mejust/upload, named img plus a second-resolution
     * yyyyMMdd_HHmmss timestamp plus .jpg, and asks the camera to write into it; the result
     * returns through handleActivityResult as REQUEST_CAMERA.
     */
    protected void openCamera()
    {
        try
        {
            File path =
                new File(Environment.getExternalStorageDirectory(),
                    "mejust"
                        + File.separator
                        + "upload"
                        + File.separator);
            Intent camera =
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (!path.exists())
            {
                path.mkdirs();
            }
            String filename =
                new SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.getDefault()).format(new Date());
            imageFile = new File(path, "img" + filename + ".jpg");
            // Two captures in the same second produce the same name; the existing file is then
            // reused rather than created.
            if (!imageFile.exists())
            {
                imageFile.createNewFile();
            }
            // imageUri must be set before the intent starts because the later crop and upload
            // steps read it.
            imageUri = Uri.fromFile(imageFile);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            camera.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getActivity().startActivityForResult(camera,
                REQUEST_CAMERA);
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Prepares the same kind of timestamped file as openCamera, then starts the cropping gallery
     * pick with REQUEST_CROP so the upload follows directly; any failure is only logged.
     */
    protected void openGallery()
    {
        try
        {
            File path =
                new File(Environment.getExternalStorageDirectory(),
                    "mejust"
                        + File.separator
                        + "upload");
            if (!path.exists())
            {
                path.mkdirs();
            }
            String filename =
                new SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.getDefault()).format(new Date());
            imageFile = new File(path, "img" + filename + ".jpg");
            if (!imageFile.exists())
            {
                imageFile.createNewFile();
            }
            imageUri = Uri.fromFile(imageFile);
            Intent intent = createPickIntent();
            getActivity().startActivityForResult(intent,
                REQUEST_CROP);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
