/*
 * Login screen. The login button validates the phone-number account and password, then sends a
 * "login" request carrying an MD5 hash of the password through the base fragment's sendRequest. On
 * the type-1 reply it stores the returned user config and session id, sets the session cookie, and
 * finishes the hosting activity. The account is remembered in the "user_info" preferences and
 * pre-filled the next time the view is created. The register and forgot-password links swap in
 * those fragments.
 */
package com.norrenor.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.norrenor.R;
import com.norrenor.bean.ConfigAll;
import com.norrenor.util.AppState;
import com.norrenor.util.CookieHelper;
import com.norrenor.util.CryptoUtil;
import com.norrenor.util.ErrorHintUtils;
import com.norrenor.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录Fragment视图.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * 主视图
     */
    private View rootView = null;

    /**
     * 登录对象构造器
     */
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * 初始化并设置视图
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView stays null until this runs, and handleMessage checks it before touching any
        // view.
        rootView = inflater.inflate(R.layout.fragment_layout_user_login_main, null);

        return rootView;
    }

	/*
     * 处理服务器端相关的消息
	 * 
	 * @param msgType 消息类型
	 * 
	 * @param msg 消息对象
	 */

    @Override
    public Object handleMessage(int msgType, Message msg) {

        // A reply that arrives before the view exists returns null without reaching the base
        // handler.
        if (rootView == null) return null;
        // Any reply, of whatever type, ends the loading dialog started in sendRequest.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        switch (msgType) {
            case 1:
                // Type 1 is the login reply. Its obj must be a ConfigAll with a non-null
                // userConfig, because user_sessionid is read from it straight away.
                ConfigAll userConfigEntity = (ConfigAll) msg.obj;
                app.userConfig = userConfigEntity.userConfig;

                //获取当前登录回来的会话ID
                AppState.sessionId = app.userConfig.user_sessionid;

                //设置会话cookie
                if (app.mejustConfig != null) {
                    // The cookie is written only when the app config is loaded; otherwise the
                    // session id is kept only in AppState.
                    CookieHelper cookieHelper = new CookieHelper(activity.getApplicationContext());
                    AppState.cookieUrl = app.mejustConfig.mejustOther.cookie_url;
                    cookieHelper.setSessionCookie(AppState.cookieUrl, AppState.sessionId);
                }

                app.showToast("登录成功");

                //清除首次启动标记
                SharedPreferences user_info = activity.getSharedPreferences("user_info",
                        Context.MODE_PRIVATE);
                // is_first defaults to true, so it is written as false on the first successful
                // login and left alone afterwards.
                Boolean user_first = user_info.getBoolean("is_first", true);
                if (user_first) {
                    SharedPreferences.Editor editor = user_info.edit();
                    editor.putBoolean("is_first", false);
                    editor.commit();
                }
                //表示session未过期
                AppState.sessionExpired = false;

                getActivity().finish();
                break;
        }

        return super.handleMessage(msgType, msg);
    }

	/*
     * 发送各种请求
	 * @param type 子类中自定义的。服务器用来区分处理不同的请求。
	 */

    @Override
    public void sendRequest(int type) {

        // Shown for every type, and dismissed again only in the default branch or when a reply
        // reaches handleMessage.
        loadingDialog.show();
        sendMessage = handler.obtainMessage();
        requestParams = new JSONObject();

        try {
            String defaultEnterNumber = "";
            String defaultPwd = "";

            switch (type) {
                case 1:
                    EditText editTextAccount = (EditText) rootView.findViewById(R.id.edit_text_user_name);
                    defaultEnterNumber += editTextAccount.getText().toString();

                    EditText editTextPassword = (EditText) rootView.findViewById(R.id.edit_text_user_password);
                    defaultPwd += editTextPassword.getText().toString();


                    requestParams.put("act", "login");
                    requestParams.put("username", defaultEnterNumber);
                    // Only the MD5 hash of the password is sent. The fields are read untrimmed
                    // here, while onClick validated the trimmed text.
                    requestParams.put("password", CryptoUtil.md5(defaultPwd));


                    //存储用户的用户名和密码
                    SharedPreferences.Editor user_info_data = activity.getSharedPreferences("user_info",
                            Context.MODE_PRIVATE).edit();
                    // Saved while the request is built, before any reply, so the account and
                    // transformed hash are stored even if the login is rejected.
                    user_info_data.putBoolean("remember", true);
                    user_info_data.putString("user_name", defaultEnterNumber);
                    user_info_data.putString("user_psd", StringUtils.swapSegments(CryptoUtil.insertPadding(CryptoUtil.md5(defaultPwd))));
                    user_info_data.commit();

                    break;
                default:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    break;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Runs for every type, including unknown ones, which send an empty params object.
        super.sendRequest(type);
    }

	/* 绑定事件 */

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // 注册
        rootView.findViewById(R.id.button_register).setOnClickListener(this);
        // 登录
        rootView.findViewById(R.id.button_login).setOnClickListener(this);
        //忘记密码
        rootView.findViewById(R.id.forget_register_text).setOnClickListener(this);

        //填入上次保存的用户名
        SharedPreferences user_data = activity.getSharedPreferences("user_info",
                Context.MODE_PRIVATE);
        EditText editTextAccount = (EditText) rootView.findViewById(R.id.edit_text_user_name);
        // The empty default leaves the account field blank when nothing is stored.
        String userName = user_data.getString("user_name", "");
        //设置用户名
        editTextAccount.setText(userName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shared static set to 0 here and to 1 in RegisterFragment.onResume, so it follows
        // whichever screen resumed last.
        AppState.requestType = 0;
    }

    /*
     * 各种点击事件的处理。
	 * @param v 调用View
	 */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // 注册
            case R.id.button_register:
                FragmentTransaction register = activity.getSupportFragmentManager().beginTransaction();
                register.replace(R.id.framelayout_user_content_activity, RegisterFragment.newInstance());
                // Added to the back stack so back returns to this login screen; the
                // forgot-password transaction below does the same.
                register.addToBackStack(null);
                register.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                register.commit();
                break;

            //登录
            case R.id.button_login:
                EditText account = (EditText) rootView.findViewById(R.id.edit_text_user_name);
                String en_num = account.getText().toString() + "";
                // The account must be 11 digits starting 13, 15 or 18: "13812345678" passes,
                // "17012345678" fails. On failure a hint is shown and no request is sent.
                if (!en_num.trim().matches("^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$")) {
                    ErrorHintUtils.showErrorHint(account, getResources().getString(R.string.toast_user_name_rules_tips), activity);
                    break;
                }

                EditText pwd = (EditText) rootView.findViewById(R.id.edit_text_user_password);
                String Pwd = pwd.getText().toString() + "";
                // The password must be 6 to 22 characters from letters, digits and @!#$%^&*.~, so
                // "abc12" fails as too short.
                if (!Pwd.trim().matches("^[\\@A-Za-z0-9\\!\\#\\$\\%\\^\\&\\*\\.\\~]{6,22}$")) {
                    ErrorHintUtils.showErrorHint(pwd, getResources().getString(R.string.toast_passwords_rules_tips), activity);
                    break;
                }


                sendRequest(1);

                break;

            //忘记密码
            case R.id.forget_register_text:
                FragmentTransaction forgetPasssord = activity.getSupportFragmentManager().beginTransaction();
                forgetPasssord.replace(R.id.framelayout_user_content_activity, ForgetPasswordFragment.newInstance());
                forgetPasssord.addToBackStack(null);
                forgetPasssord.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                forgetPasssord.commit();
                break;
        }
    }

}
