/*
 * Connects the XMPP connection from XmppConnectionManager on a background thread, then either logs
 * in or creates an account and logs in. On the UI thread it turns the integer outcome into a toast
 * and, on success, saves the config, opens the chat screen and starts IM services. doInBackground
 * runs connect and then login() or register(). register() falls through to login() after creating
 * the account or on a 409 conflict, and sets isLogin to true first so that showResult picks the
 * login texts. The connection field, isLogin and app.isLoggedIn are written in the background and
 * read afterwards on the UI thread.
 */
package com.norrenor.openfire.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.norrenor.R;
import com.norrenor.activity.BaseFragmentActivity;
import com.norrenor.activity.ChatManagerActivity;
import com.norrenor.application.NorreNorApp;
import com.norrenor.util.AppState;
import com.norrenor.openfire.manager.XmppManager;
import com.norrenor.openfire.manager.XmppConnectionManager;
import com.norrenor.openfire.bean.LoginConfig;
import com.norrenor.widget.LoadingDialog;

import java.util.Collection;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * Runs login, or register then login, off the UI thread. It returns a result code that showResult
 * turns into a toast: 0 is success, 3 is rejected credentials, 4 is another XMPPException, 5 is any
 * other login failure, and 11 is any other register failure.
 */
public class LoginTask extends AsyncTask<String,Integer,Integer> {
    /**
     * Supplies the credentials and the invisible-login flag, and is marked online after a
     * successful login.
     */
    private LoginConfig loginConfig;
    private NorreNorApp app;
    private XMPPConnection connection;
    private BaseFragmentActivity activity;
    //true为登陆，false为先注册再登陆
    private boolean isLogin = true;
    /**
     * May be null; showResult dismisses it only when it is non-null and showing.
     */
    private LoadingDialog dialog = null;

    public LoginTask(NorreNorApp app, LoadingDialog dialog,BaseFragmentActivity activity, LoginConfig loginConfig, boolean isLogin) {
        this.dialog = dialog;
        this.app = app;
        this.activity = activity;
        this.loginConfig = loginConfig;
        this.isLogin = isLogin;
    }
	
	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		
		// Stored in the field so that login() and register() use this same connection.
		connection = XmppConnectionManager.getInstance().getConnection();

        try {
			// An XMPPException thrown here is only printed, and the task still goes on to login or register.
			connection.connect();
		} catch (XMPPException e) {
			e.printStackTrace();
		} 
        
        
        // The params are ignored; only isLogin decides which path runs.
        return isLogin?login():register();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		
		updateProgress(values);
		
	}

	@Override
	protected void onPostExecute(Integer result) {
        // Runs on the UI thread, so the toasts and the activity start inside showResult happen
        // there.
        showResult(result);
        super.onPostExecute(result);
	}
	
    
    /**
     * Logs in on the connection and returns 0 on success; failures map to 3, 4 or 5 as described
     * in the class comment.
     */
    private Integer login() {
        String username = loginConfig.getUsername();
        String password = loginConfig.getPassword();

        try {
            connection.login(username, password);
            // This is set only after connection.login(username, password) returns without throwing.
            app.isLoggedIn = true;

            // Hands the logged-in connection to XmppManager, so code using that manager works with
            // this session.
            XmppManager.getInstance(activity).setConnection(connection);

            // The available presence is always sent first, even when the invisible flag is set;
            // the loop below then sends directed unavailable presence to each roster contact.
            connection.sendPacket(new Presence(Presence.Type.available));

            // 处理隐身登陆的情况
            if (loginConfig.isNovisible()) {
                // One packet is reused: setTo() resets its target before each send. An empty
                // collection sends nothing.
                final Presence packet = new Presence(Presence.Type.unavailable);

                // Each roster entry gets its own directed unavailable packet, so contacts see the
                // user as offline.
                Collection<RosterEntry> entities = connection.getRoster().getEntries();
                for (RosterEntry entry : entities) {
                    packet.setTo(entry.getUser());
                    connection.sendPacket(packet);
                }
            }

            //保存用户信息

            loginConfig.setUsername(username);
            // The values written back are the same ones read at the top, so only the online flag
            // actually changes.
            loginConfig.setPassword(password);
            loginConfig.setOnline(true);

        } catch (final Exception e) {

            // String.valueOf keeps a null message from failing and logs it as "null".
            Log.e("mlog,xee", String.valueOf(e.getMessage()));
            // no login happened, whatever register() set before calling this
            app.isLoggedIn = false;

            if (e instanceof XMPPException) {
                final XMPPError error = ((XMPPException) e)
                        .getXMPPError();
                // A missing XMPPError gives code 0, which matches neither 401 nor 403 and so
                // returns 4.
                final int code = (error != null) ? error.getCode() : 0;

                if (code == 401) {
                    // invalid username or password
                    return 3;//R.string.message_invalid_username_password;
                } else if (code == 403) {
                    return 3;//R.string.message_invalid_username_password;
                }

                // connection error
                return 4;//R.string.message_server_unavailable;
            }

            // unrecoverable error
            return 5;//R.string.unrecoverable_error;
        }

        // success
        return 0;
    }
    /**
     * Creates the account on the connection and then logs in through login(), whose result it
     * returns. A failure before login maps to 3, 4 or 11, while isLogin stays false so that
     * showResult uses the register texts.
     */
    private Integer register() {
        String username = loginConfig.getUsername();
        String password = loginConfig.getPassword();


        try {
            // If connect() failed in doInBackground, createAccount fails here and the result
            // becomes 4 or 11 rather than a login code.
            AccountManager accountManager = new AccountManager(connection);
            accountManager.createAccount(username, password);
            // This is set before login(), and login() resets it to false if the login then fails.
            app.isLoggedIn = true;
            // Set only after createAccount returns, so the 409 branch below never sets it.
            AppState.isUpdating = true;
          //注册成功后登陆
            isLogin = true;
            return login();

        } catch (final Exception e) {

            // Non-XMPPException failures return 11 here, not 5, so showResult shows the register error text.
            if (e instanceof XMPPException) {
                final XMPPError error = ((XMPPException) e).getXMPPError();

                System.out.println("error=" + error);


                final int code = (error != null) ? error.getCode() : 0;

                if (code == 401) {
                    // invalid username or password
                    return 3;
                } else if (code == 403) {
                    return 3;
                }else if (code == 409) {
                    //已经注册，登陆。

                    isLogin = true;
                    return login();
                }

                // connection error
                return 4;
            }

            // unrecoverable error
            return 11;
        }
    }
    
    /**
     * onProgressUpdate calls this on the UI thread; its body is empty here.
     */
    protected void updateProgress(Integer... porgress) {

		
	}
    
    protected void showResult(Integer result) {
        // The loading dialog closes whatever the result.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        // A result code without a matching case dismisses the dialog but shows no toast.
        switch (result) {
            case 0: {
                // Both branches save the config, open ChatManagerActivity and start IM services;
                // only the toast text differs.
                if (isLogin) {
                    Toast.makeText(activity, "登陆成功", Toast.LENGTH_SHORT).show();
                    //保存登陆参数

                    activity.saveLoginConfig(loginConfig);
                    //转到聊天页面
                    final Intent intent = new Intent(activity, ChatManagerActivity.class);
                    activity.startActivity(intent);

                    activity.startImServices();
                } else {
                    Toast.makeText(activity, "注册成功", Toast.LENGTH_SHORT).show();

                    //保存登陆参数

                    activity.saveLoginConfig(loginConfig);

                    //转到聊天页面
                    final Intent intent = new Intent(activity, ChatManagerActivity.class);
                    activity.startActivity(intent);

                    activity.startImServices();
                }
            }
            break;
            case 10:
                Toast.makeText(activity, "注册成功", Toast.LENGTH_SHORT).show();
                break;

            case 11:
                Toast.makeText(activity, "注册错误", Toast.LENGTH_SHORT).show();
                break;

            case 3:

                // isLogin is false here only when register() failed before it reached login().
                if (isLogin)
                    Toast.makeText(activity, activity.getResources().getString(R.string.message_invalid_username_password), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(activity, "注册账户或者密码错误", Toast.LENGTH_SHORT).show();

                break;
            case 4:

                // A 409 conflict goes through login(), so any 4 it returns shows the login text,
                // not the register one.
                if (isLogin)
                    Toast.makeText(activity, activity.getResources().getString(R.string.message_server_unavailable), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(activity, "注册服务器连接失败", Toast.LENGTH_SHORT).show();
                break;
            case 5:
                if (isLogin)
                    Toast.makeText(activity, activity.getResources().getString(R.string.unrecoverable_error), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(activity, "注册未知异常", Toast.LENGTH_SHORT).show();
                break;

        }
    }

}
