/*
 * Hosts the main screen on a sliding-menu base, placing the home fragment in the drawer's content
 * container on first creation. Fragment changes are batched: ensureTransaction starts one
 * transaction lazily, showFragment queues an add or attach on it, and commitTransaction commits
 * and clears it. onCreate may raise an update prompt from version data kept in the user_info
 * preferences, and onResume sends the status-change request 13 while AppState.isUpdating is set.
 * While a user is logged in, a connection-state receiver is registered on each resume and dropped
 * on each pause.
 */
package com.norrenor.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.norrenor.R;
import com.norrenor.fragment.HomePageFragment;
import com.norrenor.openfire.login.LoginTask;
import com.norrenor.util.AppState;
import com.norrenor.util.AppUpdater;
import com.norrenor.widget.LoadingDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MejustActivity extends BaseSlider {

    private FragmentManager fragmentManager;
    //每次使用都需要重新获取实例,通过ensureTransaction()和commitTransaction()方法实现
    private FragmentTransaction fragmentTransaction;
    //最后一次显示的Fragment
    private String currentFragmentTag;
    //交给首页Fragment处理的请求码
    private final int cameraRequestCode = 1006,cropRequestCode = 1007 ;

    // 提示
    private LoadingDialog loadingDialog = null;
    // 消息及连接状态广播
    private ConnectionStateReceiver networkReceiver = null;

    /**
     * Shows a connected or disconnected toast from string resources, chosen by isOpen.
     */
    void showReconnectState(boolean isOpen) {
        app.showToast(getString(isOpen ? R.string.chat_connected : R.string.chat_disconnected));
    }

    /**
     * Returns the fragment already registered under tag, or a new home fragment built with the
     * drawer and its menu view; a new one is not yet added to the manager.
     */
    private Fragment getFragment(String tag) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = HomePageFragment.newInstance(menuDrawer, menuView);
        }
        return fragment;
    }

    /**
     * 检查版本更新
     */
    private void checkVersionUpdate() {
        // The check runs once each time notifyEnabled is raised, and the flag is cleared at the
        // end whether or not a prompt shows.
        if (AppState.notifyEnabled) {
            SharedPreferences preferences = getSharedPreferences(
                    "user_info", MODE_PRIVATE);

            int newVersionCode = preferences.getInt(
                    "version_code", 0);
            // version_code 0 means no newer version is stored. A prompt needs a stored code above
            // the installed one and more than 172800000 ms (48 hours) since version_time: after a
            // prompt at hour 0, the next prompt can come only after hour 48.
            if (newVersionCode != 0
                    && app.getPackageInfo().versionCode < newVersionCode) {
                if (System.currentTimeMillis() - 172800000L > preferences
                        .getLong("version_time", 0)) {
                    showUpdateDialog();
                }
            }

            AppState.notifyEnabled = false;
        }
    }

    /**
     * 显示升级提示对话框
     */
    private void showUpdateDialog() {
        SharedPreferences preferences = getSharedPreferences(
                "user_info", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The prompt time is saved before the dialog shows, so the 48-hour wait restarts however
        // the dialog is closed.
        editor.putLong("version_time", System.currentTimeMillis());
        editor.commit();

        // Missing values come back as empty strings.
        String versionName = preferences.getString(
                "version_name", "");
        String versionUrl = preferences.getString(
                "version_address", "");
        String versionContent = preferences.getString(
                "version_content", "");

        // HONEYCOMB_MR1 is API level 12. From that level the activity builds its own dialog, while
        // older systems use AppUpdater, with the name and url passed in a map.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(versionName);
            builder.setMessage(versionContent);

            DialogInterface.OnClickListener listener = new DownloadClickListener(MejustActivity.this,versionName,versionUrl);
            builder.setPositiveButton("更新", listener);
            builder.setNegativeButton("稍后更新",new DismissClickListener(MejustActivity.this));
            builder.create().show();
        } else {
            String url = versionUrl;
            String name = versionName;
            String content = versionContent;

            AppUpdater appUpdater = new AppUpdater(this);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("name", name);
            params.put("url", url);

            appUpdater.showUpdateDialog(name, content, params);
        }
    }

    // 处理请求返回的消息
    @Override
    public Object handleMessage(int requestType, Message msg) {
        // Replies arriving with no appContext are ignored, and null is returned in every case.
        if (appContext != null) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            switch (requestType) {
            // The change_status reply clears the update flag so onResume stops resending, and
            // marks the user as online locally.
            case 13: {
                AppState.isUpdating = false;
                // 设置用户状态为在线
                app.userConfig.is_open = "1";
            }
            break;
            default:
                break;
            }
        }

        return null;
    }

    @Override
    public void sendRequest(int requestType) {
        // loadingDialog is created in onCreate, so this must not run before it.
        loadingDialog.show();

        outMessage = handler.obtainMessage();
        jsonData = new JSONObject();
        try {
            switch (requestType) {
            case 13: {
                jsonData.put("act", "change_status");
                // Requires a logged-in user, since it reads the session id from userConfig.
                jsonData.put("user_sessionid", app.userConfig.user_sessionid);
            }
            break;
            default:
                // Unknown types close the dialog at once but are still passed to the base
                // sendRequest.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.sendRequest(requestType);
    }

    /**
     * Only queues work on the shared transaction, and nothing shows until commitTransaction. A
     * null fragment is ignored, and a fragment that is already attached is left as it is.
     */
    protected void showFragment(int containerViewId, Fragment fragment,
                                String backStackTag) {
        if (fragment == null) {
            return;
        }
        if (fragment.isDetached()) {
            // 重新显示已存在的Fragment
            this.ensureTransaction();
            this.fragmentTransaction.attach(fragment);
        } else if (!fragment.isAdded()) {
            // 添加（前台）Fragment
            this.ensureTransaction();
            this.fragmentTransaction.add(containerViewId, fragment,backStackTag);
        }
    }

    public void startChatLogin(LoadingDialog progressDialog) {
        // 执行用户登录
        new LoginTask(app, progressDialog, this, buildLoginConfig(), isLoading)
                .execute();
    }

    @Override
    protected int getDragMode() {
        return 1;
    }

    /**
     * Starts a fade transaction only if none is pending, so several showFragment calls share one
     * commit.
     */
    protected FragmentTransaction ensureTransaction() {
        if (this.fragmentTransaction == null) {
            this.fragmentTransaction = this.fragmentManager.beginTransaction();
            this.fragmentTransaction
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        return this.fragmentTransaction;
    }

    /**
     * Empty or missing transactions are not committed. Clearing the field after a commit makes the
     * next ensureTransaction start a new one.
     */
    protected void commitTransaction() {
        if (this.fragmentTransaction == null
                || this.fragmentTransaction.isEmpty()) {
            return;
        }
        this.fragmentTransaction.commit();
        this.fragmentTransaction = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled, and only those reach the base class.
        if (resultCode == RESULT_OK && resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                // Camera and crop results go to the home fragment, looked up by the same tag that
                // onCreate added it under.
                case cropRequestCode:
                case cameraRequestCode:
                    ((HomePageFragment) this.fragmentManager
                            .findFragmentByTag("com.norrenor.fragment.HomepageFragment")).handleActivityResult(requestCode,
                            resultCode, data);
                    break;
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDialog = app.createLoadingDialog(this);

        fragmentManager =  getSupportFragmentManager();
        // On restore the tag comes back from onSaveInstanceState and the fragment manager restores
        // the fragment itself, so the fragment is added only on a fresh start.
        if (savedInstanceState != null) {
            currentFragmentTag = savedInstanceState.getString("com.norrenor.fragment.HomepageFragment");
        } else {
            currentFragmentTag = "com.norrenor.fragment.HomepageFragment";
            Fragment fragment = this.getFragment(currentFragmentTag);
            showFragment(menuDrawer.getContentContainer().getId(),fragment, currentFragmentTag);
            this.commitTransaction();
        }

        setContentView(R.layout.activity_layout_mejust_main);

        AppState.networkError = true;
        // 版本更新提示
        checkVersionUpdate();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // isUpdating stays set until the reply to request 13 clears it, so each resume before that
        // reply sends the request again.
        if (AppState.isUpdating) {
            sendRequest(13);
        }
        // 注册消息及连接状态广播
        if (app.isLoggedIn) {
            // onPause drops the receiver, so a resume while logged in registers a new one.
            if (networkReceiver == null) {
                networkReceiver = new ConnectionStateReceiver(
                        MejustActivity.this);
            }
            // Subscription, new message, system message and reconnect broadcasts all go to the
            // same receiver.
            IntentFilter filter = new IntentFilter();
            filter.addAction("roster.subscribe");
            filter.addAction("roster.newmessage");
            filter.addAction("action_sys_msg");
            filter.addAction("action_reconnect_state");
            registerReceiver(networkReceiver, filter);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads back.
        outState.putString("com.norrenor.fragment.HomepageFragment", currentFragmentTag);
    }
}
