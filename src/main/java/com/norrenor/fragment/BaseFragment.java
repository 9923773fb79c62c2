/*
 * Shared base for the app's fragments that sends requests to the server through a message handler
 * and offers a retry dialog when one fails. onCreate fills app, activity, loginPrefs, handler,
 * loadingDialog and imageLoader. A subclass obtains sendMessage, fills requestParams and calls
 * sendRequest, which sends the message and keeps its type and params in cachedMessage. On target
 * 100, handleMessage builds a new message from that copy and shows a dialog whose positive button
 * sends it again.
 */
package com.norrenor.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norrenor.R;
import com.norrenor.activity.BaseFragmentActivity;
import com.norrenor.application.NorreNorApp;
import com.norrenor.callback.MessageHandler;
import com.norrenor.handler.AppContext;
import com.norrenor.image.FileUtils;
import com.norrenor.image.ImageLoader;
import com.norrenor.image.ImageLoaderImpl;
import com.norrenor.openfire.bean.LoginConfig;
import com.norrenor.util.AppState;
import com.norrenor.util.DeviceUtil;
import com.norrenor.widget.LoadingDialog;

import org.json.JSONObject;

/**
 * 基础类
 */
public class BaseFragment extends Fragment implements MessageHandler {
    /**
     * Created in onCreate(); sendRequest and the retry dialog obtain messages from it, so neither may run
     * before onCreate().
     */
    public AppContext handler;
    /**
     * Subclasses must obtain a new one before each sendRequest, since that method sends it as it
     * is.
     */
    public Message sendMessage;//发送到服务端的message
    /**
     * Only its what and obj are used; it is never sent, and handleMessage copies it into a new
     * message for each retry.
     */
    public Message cachedMessage;//缓存上次发出去的消息,用于请求失败时重新发送
    public JSONObject requestParams;
    public NorreNorApp app;//NorreNorApp 文件
    public BaseFragmentActivity activity;//Activity
    protected SharedPreferences loginPrefs;// 登录信息保存
    public ImageLoader imageLoader = null;//图片显示
    public LoadingDialog loadingDialog = null;//加载层

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * A Message given to sendToTarget belongs to the queue and may be recycled once handled, so
     * type and params are copied into a new message instead of keeping sendMessage.
     */
    public void sendRequest(int requestType) {
        sendMessage.what = requestType;
        sendMessage.obj = requestParams;
        sendMessage.sendToTarget();
        cachedMessage = handler.obtainMessage();
        cachedMessage.obj = requestParams;
        cachedMessage.what = requestType;
    }

    @Override
    public void onStateChanged(int what, int arg1) {
    }

    /**
     * 在指定容器中切换Fragment
     */
    public void replaceFragment(int id, FragmentActivity fragmentActivity, Fragment fragment) {
        FragmentTransaction transaction = fragmentActivity
                .getSupportFragmentManager().beginTransaction();
        transaction.replace(id, fragment);
        // The back stack entry lets Back undo the replace and return the previous fragment to the
        // container.
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    /**
     * 重新设置listview高度
     **/
    public void setListViewHeight(ListView listView) {
        // 获取listview的adapter
        ListAdapter listAdapter = listView.getAdapter();
        // Without an adapter nothing is measured and the height stays unchanged.
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // 计算子项的宽高
            View listViewItem = listAdapter.getView(i, null, listView);
            // measure(0, 0) gives no size limit, so each row reports the height it wants.
            listViewItem.measure(0, 0);
            // 统计所有子项的总高度
            totalHeight += listViewItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Rows plus the gaps between them: 3 rows of 100 px with a 2 px divider give 300 + 2 × 2 =
        // 304; Math.max keeps the gap count at 0 for an empty adapter.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // 参数值将作用到listview
        listView.setLayoutParams(params);
    }

    @Override
    public Object handleMessage(int target, Message msg) {
        // 100: 请求失败，提示用户重新请求
        if (target == 100) {
            // A new message is built for each failure, since a delivered Message cannot be sent
            // again; cachedMessage is set only by sendRequest, so a request must have been sent
            // first.
            Message resetMessage = handler.obtainMessage();
            resetMessage.what = cachedMessage.what;
            resetMessage.obj = cachedMessage.obj;
            showRetryDialog(msg.obj + "", activity, resetMessage, loadingDialog);
        }
        return null;
    }

    public void showRetryDialog(String msg, Context context, Message resetMessage, LoadingDialog loadingDialog) {
        showRetryDialog(msg, context, resetMessage, loadingDialog, false);
    }

    /**
     * 请求失败后，弹出框提示用户是否重新请求
     */
    public void showRetryDialog(String msg, Context context, Message resetMessage, LoadingDialog loadingDialog, boolean useCancelLabel) {
        String cancelBtnText = context.getResources().getString(R.string.close);
        // useCancelLabel switches the negative label to R.string.cancel. Both buttons only close
        // the dialog, and only the positive one resends.
        if (useCancelLabel && context != null) {
            cancelBtnText = context.getResources().getString(R.string.cancel);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // RetryClickListener receives the loading dialog to show again and the message to resend.
        builder.setTitle(R.string.fail_for_get_data)
                .setMessage(msg)
                .setPositiveButton(R.string.re_reqest_data, new RetryClickListener(this, loadingDialog, resetMessage))
                .setNegativeButton(cancelBtnText, new CancelClickListener(this));
        builder.show();
    }


    /**
     * Shared fields are set before super.onCreate, so subclasses calling super.onCreate first can use app,
     * activity, handler, loadingDialog and imageLoader afterwards.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        app = NorreNorApp.getInstance();
        // The host must be a BaseFragmentActivity, or this cast throws ClassCastException.
        activity = (BaseFragmentActivity) getActivity();
        loginPrefs = activity.getSharedPreferences("eim_login_set", Context.MODE_PRIVATE);//动态获取存入的数据
        handler = new AppContext(this, app);
        loadingDialog = NorreNorApp.getInstance().createLoadingDialog(activity);

        DeviceUtil.initScreenSize(activity);
        // maxSize is the longer screen side from AppState, e.g. 1920 for a 1080 × 1920 screen.
        int maxSize = AppState.screenHeight > AppState.screenWidth ? AppState.screenHeight : AppState.screenWidth;
        imageLoader = new ImageLoaderImpl(activity, maxSize);
        imageLoader.setDiskCacheDir(FileUtils.getDirectory(activity, "norrenor"));
        imageLoader.setCacheEnabled(false);//不需要卡缓存
        imageLoader.setLoadingImage(R.drawable.default_picture);
        super.onCreate(savedInstanceState);
    }

    /**
     * Needs app.mejustConfig.mejustOther and app.userConfig loaded; a port text that is not a
     * decimal integer makes Integer.parseInt throw NumberFormatException.
     */
    public LoginConfig buildLoginConfig() {
        LoginConfig config = new LoginConfig();
        config.setXmppHost(app.mejustConfig.mejustOther.xmpp_host);
        config.setXmppPort(Integer.parseInt(app.mejustConfig.mejustOther.xmpp_port));
        config.setUsername(app.userConfig.user_name);
        config.setPassword(app.userConfig.open_psd);
        config.setXmppServiceName(app.mejustConfig.mejustOther.xmpp_service_name);
        config.setAutoLogin(true);
        config.setNovisible(true);
        config.setRemember(true);
        config.setFirstStart(false);
        return config;
    }
}
