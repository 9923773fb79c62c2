/*
 * Robolectric tests that drive UserActivity's fragments by typing into fields and clicking
 * buttons, then wait for the replies of the server held by AppTestBase, which also supplies
 * waitFor and newAccount. The helpers idle the main looper after each step so fragment
 * transactions and posted handlers run before the next lookup. Each test checks the fragment
 * shown, AppState.requestType (0 login, 1 register, 2 forgotten password, 3 reset), the toasts or
 * dialogs, and what login stores in NorreNorApp, the cookie store and the user_info preferences.
 */
package com.norrenor;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norrenor.activity.UserActivity;
import com.norrenor.application.NorreNorApp;
import com.norrenor.bean.MejustConfig;
import com.norrenor.bean.MejustOther;
import com.norrenor.fragment.BaseFragment;
import com.norrenor.fragment.ForgetPasswordFragment;
import com.norrenor.fragment.LoginFragment;
import com.norrenor.fragment.RegisterFragment;
import com.norrenor.fragment.ResetPasswordFragment;
import com.norrenor.util.AppState;
import com.norrenor.util.CryptoUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account screens as the slider's "log in" text opens them (UserActivity, no extras).
 * Passwords are 14+ characters: with CryptoUtil's blanked literals md5() and insertPadding() hand the
 * password back unchanged, and swapSegments() of a 6-7 character string throws (8-13 garbles).
 */
public class AccountTest extends AppTestBase {
    /**
     * Static so numbers stay distinct across all tests in the run.
     */
    private static int nextPhone = 0;

    private static String newPhone() {
        // The first call gives "15900000001": seven fixed digits and the counter padded to four.
        return String.format("1590000%04d", ++nextPhone);
    }

    private static UserActivity open() {
        return Robolectric.buildActivity(UserActivity.class).setup().get();
    }

    private static Fragment top(UserActivity a) {
        // Idling first lets pending fragment transactions commit, so the lookup sees the fragment
        // just shown.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.framelayout_user_content_activity);
    }

    private static <T extends android.view.View> T view(UserActivity a, int id) {
        // The cast to T is unchecked; a wrong id or type fails only where the result is used.
        return (T) top(a).getView().findViewById(id);
    }

    private static void type(UserActivity a, int id, String text) {
        ((EditText) view(a, id)).setText(text);
    }

    private static void click(UserActivity a, int id) {
        view(a, id).performClick();
        // Runs what the click posted to the main looper, such as fragment changes, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the retry dialog a failed request shows and returns its message (the server's). */
    private static String retryDialog() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissing and resetting the shadow makes the next call wait for a new dialog instead of
        // finding this one.
        dialog.dismiss();
        ShadowAlertDialog.reset();
        return shadowOf(dialog).getMessage().toString();
    }

    private static void login(UserActivity a, String phone, String password) {
        type(a, R.id.edit_text_user_name, phone);
        type(a, R.id.edit_text_user_password, password);
        click(a, R.id.button_login);
    }

    @Test
    public void loginChecksInputThenLogsInAndRemembers() throws Exception {
        String phone = newPhone(), password = "loginPassword01";
        newAccount(phone, password);
        NorreNorApp app = NorreNorApp.getInstance();
        // cookie_url is set to the server's base URL, which is where the cookie assertion below
        // reads the session cookie.
        app.mejustConfig = new MejustConfig();
        app.mejustConfig.mejustOther = new MejustOther();
        app.mejustConfig.mejustOther.cookie_url = server.baseUrl();
        UserActivity a = open();
        assertTrue(top(a) instanceof LoginFragment);
        assertEquals(0, AppState.requestType);

        // A five-digit phone and a three-letter password each stop at validation with an error on
        // their field, and cachedMessage stays null.
        login(a, "12345", password);
        assertNotNull(((EditText) view(a, R.id.edit_text_user_name)).getError());
        login(a, phone, "abc");
        assertNotNull(((EditText) view(a, R.id.edit_text_user_password)).getError());
        assertNull("no request sent", ((BaseFragment) top(a)).cachedMessage);

        login(a, phone, password);
        waitFor(a::isFinishing);
        assertEquals(phone, app.userConfig.user_name);
        // Login must fill the session id in the user config, AppState and the cookie, and remember
        // the account in the user_info preferences.
        assertFalse(app.userConfig.user_sessionid.isEmpty());
        assertEquals(app.userConfig.user_sessionid, AppState.sessionId);
        assertEquals("user_sessionid=" + AppState.sessionId, CookieManager.getInstance().getCookie(server.baseUrl()));
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = a.getSharedPreferences("user_info", 0);
        assertTrue(prefs.getBoolean("remember", false));
        assertEquals(phone, prefs.getString("user_name", null));
        // The stored password, put back through swapSegments, must equal
        // insertPadding(md5(password)); the 15-character password keeps it out of the lengths the
        // class comment names.
        assertEquals(CryptoUtil.insertPadding(CryptoUtil.md5(password)), CryptoUtil.swapSegments(prefs.getString("user_psd", "")));
        assertFalse(prefs.getBoolean("is_first", true));
    }

    @Test
    public void registerSendsCodeShowsProtocolAndMakesTheAccount() {
        String phone = newPhone(), password = "registerPass001 "; // the same trailing space in both fields
        UserActivity a = open();
        click(a, R.id.button_register);
        assertTrue(top(a) instanceof RegisterFragment);
        assertEquals(1, AppState.requestType);

        type(a, R.id.edit_text_user_name_register, phone);
        click(a, R.id.button_get_vote_register);
        Button getCode = view(a, R.id.button_get_vote_register);
        // Sending the code disables the button; after one second it counts down from 59, and 60
        // seconds later it is clickable again with its original label.
        waitFor(() -> !getCode.isClickable());
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("重新获取(59)", getCode.getText().toString());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(getCode.isClickable());
        assertEquals(a.getString(R.string.get_vote), getCode.getText().toString());
        // The code the server sent to this phone, read back so the test can type it.
        String code = server.lastCode(phone);

        type(a, R.id.edit_text_user_password, password);
        type(a, R.id.edit_text_user_password_again, password);
        type(a, R.id.register_vote_edit_text, code);
        click(a, R.id.button_register);
        // Without ticking the terms, the register click only shows a toast.
        assertEquals("请同意示例商城服务条款！", ShadowToast.getTextOfLatestToast());
        assertEquals("no register request", 3, ((BaseFragment) top(a)).cachedMessage.what);

        // Opening the terms popup and tapping agree ticks the checkbox and closes the popup.
        click(a, R.id.register_rules_text);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertTrue(((TextView) popup.getContentView().findViewById(R.id.text_view_register_rules)).getText().toString().contains("用户注册协议"));
        popup.getContentView().findViewById(R.id.button_register_agree).performClick();
        assertTrue(((CheckBox) view(a, R.id.checkbox_register_agree_rules_)).isChecked());
        assertFalse(popup.isShowing());

        // Picks a code sure to differ from the real one: "000001" if the server sent "000000",
        // otherwise "000000". The server's error comes back in the retry dialog and the activity
        // stays open.
        type(a, R.id.register_vote_edit_text, code.equals("000000") ? "000001" : "000000");
        click(a, R.id.button_register);
        assertEquals("验证码错误", retryDialog());
        assertFalse(a.isFinishing());

        type(a, R.id.register_vote_edit_text, code);
        click(a, R.id.button_register);
        waitFor(a::isFinishing);
        assertEquals(phone, NorreNorApp.getInstance().userConfig.user_name);
        assertEquals(NorreNorApp.getInstance().userConfig.user_sessionid, AppState.sessionId);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = a.getSharedPreferences("user_info", 0);
        assertTrue(prefs.getBoolean("remember", false));
        assertEquals(phone, prefs.getString("user_name", null));
    }

    @Test
    public void forgottenPasswordChecksCodeThenResetReplacesThePassword() throws Exception {
        String phone = newPhone(), oldPassword = "oldPassword0001", newPassword = "newPassword0001 "; // typed with a trailing space, as the phone and code below
        newAccount(phone, oldPassword);
        UserActivity a = open();
        click(a, R.id.forget_register_text);
        assertTrue(top(a) instanceof ForgetPasswordFragment);
        assertEquals(2, AppState.requestType);

        // Phone and code are typed with a trailing space; the flow below still reaches the reset
        // screen with them.
        type(a, R.id.edit_text_user_phone_get_vote, phone + " ");
        click(a, R.id.button_get_vote_forget_psd);
        Button getCode = view(a, R.id.button_get_vote_forget_psd);
        waitFor(() -> !getCode.isClickable());
        String code = server.lastCode(phone);
        type(a, R.id.register_username_vote_edit_text, code.equals("000000") ? "000001" : "000000");
        click(a, R.id.button_next_step_get_vote);
        assertEquals("验证码错误", retryDialog());
        type(a, R.id.register_username_vote_edit_text, code + " ");
        click(a, R.id.button_next_step_get_vote);
        waitFor(() -> top(a) instanceof ResetPasswordFragment);
        assertEquals(3, AppState.requestType);

        ResetPasswordFragment.newInstance("13000000000", "000000"); // another instance leaves this one's phone and code alone
        type(a, R.id.edit_text_user_password_find_psd, newPassword);
        // A mismatched confirmation sets an error on the confirmation field.
        type(a, R.id.edit_text_user_password_again_find_psd, newPassword + "x");
        click(a, R.id.button_find_passwrod_completed);
        assertNotNull(((EditText) view(a, R.id.edit_text_user_password_again_find_psd)).getError());
        type(a, R.id.edit_text_user_password_again_find_psd, newPassword);
        click(a, R.id.button_find_passwrod_completed);
        // A successful reset returns to the login fragment with requestType 0.
        waitFor(() -> top(a) instanceof LoginFragment);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppState.requestType);

        // The server now rejects the old password, and the new one logs in.
        login(a, phone, oldPassword);
        assertEquals("用户名或密码错误", retryDialog());
        login(a, phone, newPassword);
        waitFor(a::isFinishing);
        assertEquals(phone, NorreNorApp.getInstance().userConfig.user_name);
    }

    @Test
    public void backKeyPopsRegisterAndForgetAndClosesOnLogin() {
        UserActivity a = open();
        click(a, R.id.button_register);
        // Log-in-now on the register screen goes back to login; back from the forgotten-password
        // screen pops to login without closing, and back on login finishes the activity.
        click(a, R.id.login_right_now_textView);
        assertTrue(top(a) instanceof LoginFragment);
        assertEquals(0, AppState.requestType);
        click(a, R.id.forget_register_text);
        assertEquals(2, AppState.requestType);
        a.onBackPressed();
        assertTrue(top(a) instanceof LoginFragment);
        assertEquals(0, AppState.requestType);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
