/*
 * Registration screen. The user requests an SMS verification code, then submits phone, password,
 * confirmation, agreement to the terms and code; onClick checks each in turn before sendRequest
 * builds the matching request for the base fragment. Replies come back through handleMessage by
 * type: 3 locks the code button for a countdown run by VoteCountdownTask, 4 stores the account and
 * session the way login does and finishes the activity, and 6 renders the terms HTML in a
 * full-screen popup whose agree and refuse buttons set the terms checkbox.
 */
package com.norrenor.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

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
 * 用户注册Fragment视图
 */
public class RegisterFragment extends BaseFragment implements View.OnClickListener {
    /**
     * 主视图
     */
    private View rootView = null;

    /**
     * 验证码倒计时
     */
    Handler countdownHandler = new Handler();
    /**
     * Seconds left on the code-button lock; VoteCountdownTask reads and decrements it through this
     * fragment on each tick.
     */
    int countdown;

    /**
     * 注册规则的HTML
     */
    private String html;
    /**
     * Current terms popup, or null. It is replaced on each terms reply and dismissed by the agree
     * and refuse buttons.
     */
    private PopupWindow rulesPopup;

    /**
     * 显示规则的PopupWindow
     *
     * @param pop 规则的视图 Id
     */
    private void showRulesPopup(int pop) {

        // 加载视图
        View view = activity.getLayoutInflater().inflate(pop, null, false);
        // The agree and refuse buttons live in the popup layout but report to this fragment's
        // onClick, which is why their ids are handled there.
        Button registerAgree = (Button) view
                .findViewById(R.id.button_register_agree);
        Button registerRefuse = (Button) view
                .findViewById(R.id.button_register_refuse);
        TextView textRegister = (TextView) view
                .findViewById(R.id.text_view_register_rules);
        registerAgree.setOnClickListener(this);
        registerRefuse.setOnClickListener(this);
        textRegister.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Renders html, which handleMessage has already set from the type-6 reply before this
        // method runs.
        textRegister.setText(Html.fromHtml(html));
        textRegister.setPadding(10, 10, 10, 10);
        // Created full screen and focusable but not shown here; the caller sets its input mode and
        // places it.
        rulesPopup = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, true);

        // A fully transparent ColorDrawable, so only the popup layout's own drawing is visible.
        ColorDrawable dw = new ColorDrawable(0x00);
        rulesPopup.setBackgroundDrawable(dw);

        rulesPopup.update();
    }

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    /**
     * 显示全部规则的提示
     */
    private void showRegisterRules() {
        // Dismisses any earlier popup first, so repeated terms requests never leave two popups
        // open.
        if (rulesPopup != null) {
            rulesPopup.dismiss();
            rulesPopup = null;
        }
        showRulesPopup(R.layout.popwindow_register_rules);
    }

    /**
     * 初始化并设置视图.
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_layout_user_register_main, null);

        return rootView;
    }

    //各种消息的处理

    @Override
    public Object handleMessage(int msgType, Message msg) {
        if (rootView == null) return null;

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        switch (msgType) {
            case 3:
                app.showToast(msg.obj.toString());

                Button voteButton = (Button) rootView.findViewById(R.id.button_get_vote_register);
                // Trace: countdown starts at 60, and the first tick a second later shows (59). The
                // tick that shows (0) is followed a second later by one that makes the button
                // clickable and restores its label, about 61 seconds in all.
                countdown = 60;
                voteButton.setClickable(false);
                voteButton.setLongClickable(false);
                // The task posts through whichever handler this field holds at the time it runs.
                this.countdownHandler = new Handler();
                this.countdownHandler.postDelayed(new VoteCountdownTask(this, voteButton), 1000L);

                break;

            case 4:
                // Type 4 is the registration success reply. The same user_info keys as login are
                // used, so the login screen later pre-fills this phone number.
                SharedPreferences.Editor user_info_data = activity.getSharedPreferences("user_info",
                        Context.MODE_PRIVATE).edit();

                //获取用户输入的用户名和密码
                EditText editTextAccount = (EditText) rootView.findViewById(R.id.edit_text_user_name_register);
                String defaultEnterNumber = editTextAccount.getText().toString();

                EditText editTextPassword = (EditText) rootView.findViewById(R.id.edit_text_user_password);
                String defaultPwd = editTextPassword.getText().toString();

                //记住已经登录过并且保存了用户名和密码
                user_info_data.putBoolean("remember", true);
                user_info_data.putString("user_name", defaultEnterNumber);
                // Same transform as at login: MD5, then CryptoUtil.insertPadding, then
                // StringUtils.swapSegments.
                user_info_data.putString("user_psd", StringUtils.swapSegments(CryptoUtil.insertPadding(CryptoUtil.md5(defaultPwd))));
                user_info_data.commit();

                //注册成功后的回调
                ConfigAll userConfigEntity = (ConfigAll) msg.obj;
                // msg.obj must be a ConfigAll with a non-null userConfig, because user_sessionid
                // is read from it at once.
                app.userConfig = userConfigEntity.userConfig;

                //获取当前登录回来的会话ID
                AppState.sessionId = app.userConfig.user_sessionid;

                //设置会话cookie
                if (app.mejustConfig != null) {
                    CookieHelper cookieHelper = new CookieHelper(activity.getApplicationContext());
                    AppState.cookieUrl = app.mejustConfig.mejustOther.cookie_url;
                    cookieHelper.setSessionCookie(AppState.cookieUrl, AppState.sessionId);
                }

                app.showToast("注册成功");

                getActivity().finish();
                break;

            case 6:

                html = msg.obj.toString();
                // Turns escaped angle brackets back into tags, so Html.fromHtml renders the markup
                // instead of showing it as text.
                html = html.replaceAll("&lt;", "<");
                html = html.replaceAll("&gt;", ">");

                showRegisterRules();

                // showRegisterRules has just assigned rulesPopup, so it is non-null here. The
                // button only supplies the window to attach to, and Gravity.TOP with 0, 0 puts the
                // popup at the top of that window.
                rulesPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                rulesPopup.showAtLocation((View) rootView
                                .findViewById(R.id.button_get_vote_register)

                        , Gravity.TOP, 0, 0);

                break;
        }

        return super.handleMessage(msgType, msg);
    }

    //发送各种请求

    @Override
    public void sendRequest(int type) {

        // Shown for every type. The default branch dismisses it again; otherwise it stays up until
        // handleMessage receives a reply.
        loadingDialog.show();
        sendMessage = handler.obtainMessage();
        requestParams = new JSONObject();

        try {
            String phone = "";
            switch (type) {
                case 3:
                    EditText localEnterPhone = (EditText) rootView.findViewById(R.id.edit_text_user_name_register);
                    phone = phone + localEnterPhone.getText().toString();
                    // The code request is tagged register. The phone is read untrimmed, while
                    // onClick checked the trimmed text.
                    requestParams.put("act", "send_vote");
                    requestParams.put("phone", phone);
                    requestParams.put("tag", "register");
                    break;

                case 4:
                    EditText account = (EditText) rootView.findViewById(R.id.edit_text_user_name_register);
                    String enter_name = account.getText().toString() + "";

                    EditText pwd = (EditText) rootView.findViewById(R.id.edit_text_user_password);
                    String defaultPwd = pwd.getText().toString() + "";

                    EditText voteEditText = (EditText) rootView.findViewById(R.id.register_vote_edit_text);

                    String vote = voteEditText.getText().toString() + "";

                    // Only the password's MD5 hash is sent, alongside the raw phone and code
                    // fields.
                    requestParams.put("act", "register");
                    requestParams.put("phone", enter_name);
                    requestParams.put("password", CryptoUtil.md5(defaultPwd));
                    requestParams.put("vote", vote);
                    break;

                case 6:
                    // The terms request carries no parameters besides its act.
                    requestParams.put("act", "register_protocol");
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

        View login = rootView.findViewById(R.id.login_right_now_textView);
        login.setOnClickListener(this);

        View register = rootView.findViewById(R.id.button_get_vote_register);
        register.setOnClickListener(this);
        rootView.findViewById(R.id.button_register).setOnClickListener(this);
        rootView.findViewById(R.id.register_rules_text).setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shared static set to 1 here and to 0 by LoginFragment.onResume.
        AppState.requestType = 1;
    }

    @Override
    public void onClick(View v) {

        // Looked up once because both the code branch and the register branch check the phone
        // field.
        final EditText edittext = (EditText) rootView.findViewById(R.id.edit_text_user_name_register);

        switch (v.getId()) {
            case R.id.register_rules_text:
                sendRequest(6);
                break;

            //返回登录
            case R.id.login_right_now_textView:
                activity.onBackPressed();
                break;

            //获取验证码
            case R.id.button_get_vote_register:
                String phone = edittext.getText().toString() + "";
                // The phone must be 11 digits beginning 13, 15 or 18, e.g. "15900001111";
                // otherwise a hint is shown and no code is requested.
                if (!phone.trim().matches("^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$")) {
                    ErrorHintUtils.showErrorHint(edittext, getResources().getString(R.string.toast_user_name_rules_tips), activity);
                    break;
                }
                sendRequest(3);
                break;

            //注册事件
            case R.id.button_register:

                // The checks stop at the first failure, in order: phone, password, confirmation,
                // terms, code. Request 4 is sent only when all of them pass.
                String account = edittext.getText().toString() + "";
                if (!account.trim().matches("^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$")) {
                    ErrorHintUtils.showErrorHint(edittext, getResources().getString(R.string.toast_user_name_rules_tips), activity);
                    break;
                }

                final EditText pwd = (EditText) rootView.findViewById(R.id.edit_text_user_password);
                String Pwd = pwd.getText().toString() + "";
                // Register accepts 5 to 22 characters from letters, digits and @!#$%^&*.~, while
                // the login screen requires at least 6.
                if (!Pwd.trim().matches("^[\\@A-Za-z0-9\\!\\#\\$\\%\\^\\&\\*\\.\\~]{5,22}$")) {
                    ErrorHintUtils.showErrorHint(pwd, getResources().getString(R.string.toast_passwords_rules_tips), activity);
                    break;
                }

                final EditText pwdAgin = (EditText) rootView.findViewById(R.id.edit_text_user_password_again);
                String aginPwd = pwdAgin.getText().toString() + "";
                // The confirmation compares untrimmed texts, so a trailing space in only one field
                // fails here even after the pattern check passed.
                if (!aginPwd.equals(pwd.getText().toString() + "")) {
                    ErrorHintUtils.showErrorHint(pwdAgin, getResources().getString(R.string.toast_passwords_again_tips), activity);
                    break;
                }

                CheckBox rulesCheckbox = (CheckBox) rootView.findViewById(R.id.checkbox_register_agree_rules_);
                if (!rulesCheckbox.isChecked()) {
                    app.showToast("请同意示例商城服务条款！");

                    break;

                }


                EditText voteEdit = (EditText) rootView.findViewById(R.id.register_vote_edit_text);
                String vote = voteEdit.getText().toString() + "";
                // The code must be exactly six digits: "012345" passes, "12345" fails.
                if (!vote.trim().matches("^([0-9])\\d{5}$")) {
                    ErrorHintUtils.showErrorHint(voteEdit, getResources().getString(R.string.toast_vote_tips), activity);
                    break;
                }


                sendRequest(4);

                break;

            //阅读同意条款
            case R.id.button_register_agree:
                CheckBox rulesCheckbox1 = (CheckBox) rootView.findViewById(R.id.checkbox_register_agree_rules_);
                rulesCheckbox1.setChecked(true);
                // rulesPopup is set whenever these buttons exist, since they are inflated only
                // inside the popup.
                rulesPopup.dismiss();
                break;

            //拒绝条款
            case R.id.button_register_refuse:
                CheckBox rulesCheckbox2 = (CheckBox) rootView.findViewById(R.id.checkbox_register_agree_rules_);
                rulesCheckbox2.setChecked(false);
                rulesPopup.dismiss();

                break;
        }
    }
}
