/*
 * Drives the settings screen. Each tile in onClick either opens a dialog, the share chooser, the
 * scanner or the games screen, or sets AppState.homeUrl with loadHomeUrl and finishes. Update
 * checks and goods searches go out through sendRequest, which fills jsonData for request id 2 or 8
 * before the base class sends it. The reply comes back to handleMessage under the same id. A scan
 * result from CaptureActivity is routed in onActivityResult either to a URL or to a search. The
 * update dialog stores the offered version in the "user_info" preferences, where WebViewActivity
 * reads it later.
 */
package com.norrenor.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.norrenor.R;
import com.norrenor.bean.ScanGoods;
import com.norrenor.util.AppState;
import com.norrenor.util.AppUpdater;
import com.norrenor.util.DeviceUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseFragmentActivity implements View.OnClickListener {
    
    /**
     * Scanned text that is not a URL. onActivityResult sets it, and sendRequest(8) then reads it
     * into the "value" field.
     */
    private String searchKeyword;
    /**
     * Public and static, so it can be set from outside this screen; onResume checks it and closes
     * the screen when it is true.
     */
    public static boolean finishOnResume = false;
    
    /**
     * Saves the offered version and the current time in "user_info" before showing anything.
     * WebViewActivity waits two days after version_time before reminding again, so showing the
     * dialog here also resets that wait. On API 12 (HONEYCOMB_MR1) and up, a native AlertDialog
     * with a download listener and a dismiss listener is used; older releases get AppUpdater's
     * dialog.
     */
    private void showUpdateDialog(int versionCode, String versionName, String versionAddress, String versionContent) {
        SharedPreferences.Editor sharedEditor = getSharedPreferences("user_info", Context.MODE_PRIVATE).edit();
        sharedEditor.putInt("version_code", versionCode);
        sharedEditor.putString("version_name", versionName);
        sharedEditor.putString("version_address", versionAddress);
        sharedEditor.putString("version_content", versionContent);
        sharedEditor.putLong("version_time", System.currentTimeMillis());
        // commit writes synchronously, so the values are stored before the dialog appears.
        sharedEditor.commit();
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(versionName);
            builder.setMessage(versionContent);
            builder.setPositiveButton("\u66F4\u65B0", new SettingDownloadListener(this, versionName, versionAddress));
            builder.setNegativeButton("\u7A0D\u540E\u66F4\u65B0", new SettingDismissListener(this));
            AlertDialog updateDialog = builder.create();
            updateDialog.show();
        } else {
            // For API levels below 12, AppUpdater takes the name and the download URL as a map
            // with the keys "name" and "url" rather than as separate arguments.
            AppUpdater updater = new AppUpdater(this);
            Map<String, String> versionMap = new HashMap<String, String>();
            versionMap.put("name", versionName);
            versionMap.put("url", versionAddress);
            updater.showUpdateDialog(versionName, versionContent, versionMap);
        }
    }
    
    /**
     * Shows the installed version name, read through DeviceUtil, after a fixed label. The button
     * has no listener, so it only closes the dialog.
     */
    private void showAboutDialog() {
        StringBuilder sbAbout = new StringBuilder();
        sbAbout.append("\u7248\u672C\u53F7\uFF1A");
        sbAbout.append(DeviceUtil.getVersionName(this));
        new AlertDialog.Builder(this).setTitle("\u5173\u4e8e\u6674\u79be").setMessage(sbAbout.toString())
                .setPositiveButton("\u786e\u5b9a", null).show();
    }
    
    /**
     * Builds the same fixed text as the friend invite, with the configured download page appended.
     * It is offered to any app that accepts text/plain.
     */
    private void shareApp() {
        StringBuilder smS = new StringBuilder();
        smS.append("\u6674\u79be\uFF0C\u6211\u7684\u751F\u6D3B\u7BA1\u5BB6\uFF0C\u751F\u6D3B\u7528\u54C1\u9001\u8D27\u4E0A\u95E8\uFF0C\u8FD8\u66F4\u4FBF\u5B9C\uFF0C\u63A8\u8350\u4F60\u7528\u4E00\u4E0B\u3002\u4E0B\u8F7D\u5730\u5740\uFF1A");
        smS.append(app.mejustConfig.mejustOther.mejust_download_page);
        
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain"); // plain text
        i.putExtra(Intent.EXTRA_SUBJECT, "\u4EB2");
        i.putExtra(Intent.EXTRA_TEXT, smS.toString());
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // createChooser makes the system ask for a target each time instead of reusing a default
        // share app.
        startActivity(Intent.createChooser(i, "\u5206\u4EAB"));
    }
    
    /**
     * Request id 2 is the version check; its answer arrives in handleMessage case 2.
     */
    private void checkUpdate() {
        sendRequest(2);
    }
    
    /**
     * Returns null once appContext is gone, so replies that arrive late are dropped. The progress
     * dialog opened by sendRequest is closed first for every reply. For id 2, msg.obj is a string.
     * "" and "2" show the same toast as a JSON error, and "0" shows the same toast as a server id
     * that is not newer. Any other value is parsed as JSON.
     */
    @Override
    public Object handleMessage(int msgType, Message msg) {
        if (appContext == null) {
            return null;
        }
        if (requestDialog != null && requestDialog.isShowing()) {
            requestDialog.dismiss();
        }
        switch (msgType) {
            case 2:
                try {
                    int versionCode;
                    String version = "";
                    String versionName = "";
                    String versionContent = "";
                    version = (String) msg.obj;
                    if (!"".equals(version)) {
                        if ("0".equals(version)) {
                            app.showToast("\u60a8\u7684\u5ba2\u6237\u7aef\u5df2\u7ecf\u662f\u6700\u65b0\u7248\u672c\u3002");
                        } else if ("2".equals(version)) {
                            app.showToast("\u8BF7\u68C0\u67E5\u7F51\u7EDC\uFF0C\u4ECE\u65B0\u5C1D\u8BD5\uFF01");
                        } else {
                            JSONObject versionJson = new JSONObject(version);
                            versionCode = Integer.parseInt(versionJson.getString("id"));
                            // Example: with an installed versionCode of 15, a server id of 15 or
                            // lower shows the up-to-date toast, while 16 goes on to the update
                            // dialog.
                            if (versionCode <= app.getPackageInfo().versionCode) {
                                app.showToast("\u60a8\u7684\u5ba2\u6237\u7aef\u5df2\u7ecf\u662f\u6700\u65b0\u7248\u672c\u3002");
                            } else {
                                versionContent = versionJson.getString("version_content");
                                versionName = versionJson.getString("version_name");
                                // The version name gets a fixed prefix before it becomes the
                                // dialog title and the stored version_name.
                                versionName = "\u6674\u79be".concat(versionName);
                                StringBuilder sbVersionAddress = new StringBuilder();
                                sbVersionAddress.append(versionJson.getString("version_address"));
                                String versionAddress = sbVersionAddress.toString();
                                // All spaces are removed from the address before it is saved and
                                // handed to the download listener.
                                versionAddress = versionAddress.replace(" ", "");
                                showUpdateDialog(versionCode, versionName, versionAddress, versionContent);
                            }
                        }
                    } else {
                        app.showToast("\u8BF7\u68C0\u67E5\u7F51\u7EDC\uFF0C\u4ECE\u65B0\u5C1D\u8BD5\uFF01");
                    }
                    break;
                } catch (JSONException e) {
                    e.printStackTrace();
                    app.showToast("\u8BF7\u68C0\u67E5\u7F51\u7EDC\uFF0C\u4ECE\u65B0\u5C1D\u8BD5\uFF01");
                }
                break;
                
            // Reply to the goods search (id 8). The found goods' URL becomes AppState.homeUrl with
            // loadHomeUrl set, and then the screen closes.
            case 8:
                ScanGoods qrCode = (ScanGoods) msg.obj;
                AppState.homeUrl = qrCode.goods_url;
                AppState.loadHomeUrl = true;
                finish();
                break;
            // Id 13 clears AppState.isUpdating and marks userConfig.is_open as "1".
            case 13:
                AppState.isUpdating = false;
                app.userConfig.is_open = "1";
                break;
            default: // 100: a failed request shows the server's message
                return super.handleMessage(msgType, msg);
        }
        
        return null;
    }
    
    /**
     * Shows the progress dialog, then fills jsonData with an "act" and its fields. Id 2 sends the
     * installed versionCode with platform "1"; id 8 sends searchKeyword. super.sendRequest is
     * always called last, after these fields are set.
     */
    @Override
    public void sendRequest(int requestId) {
        requestDialog.show();
        outMessage = handler.obtainMessage();
        jsonData = new JSONObject();
        try {
            switch (requestId) {
                case 2:
                    PackageInfo pkgInfo = app.getPackageInfo();
                    jsonData.put("id", pkgInfo.versionCode);
                    jsonData.put("act", "update_version");
                    jsonData.put("platform", "1");
                    break;
                case 8:
                    jsonData.put("value", searchKeyword);
                    jsonData.put("act", "goods_search");
                    break;
                default:
                    // Unknown ids close the dialog again but still reach super.sendRequest with an
                    // empty jsonData.
                    if (requestDialog != null && requestDialog.isShowing()) {
                        requestDialog.dismiss();
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.sendRequest(requestId);
    }
    
    /**
     * The request code 108 lets onActivityResult recognise the reply to this launch.
     */
    public void openScanner() {
        Intent openCameraIntent = new Intent();
        openCameraIntent.setClass(appContext, CaptureActivity.class);
        startActivityForResult(openCameraIntent, 108);
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 108
                && resultCode == 109) {
            String scanned = data.getStringExtra("keywords");
            if (!scanned.contains("?")) {
                scanned.concat("?");
            }
            if (scanned.startsWith("http")) {
                AppState.homeUrl = scanned;
                AppState.loadHomeUrl = true;
                finish();
            } else if (scanned.startsWith("www")) {
                StringBuilder buff = new StringBuilder();
                buff.append("http://").append(scanned);
                AppState.homeUrl = buff.toString();
                AppState.loadHomeUrl = true;
                finish();
            } else {
                searchKeyword = scanned;
                sendRequest(8);
            }
        }
    }
    
    /**
     * The four page tiles share one pattern. Each sets loadHomeUrl and homeUrl from the app
     * config's mejustOther, then finishes, leaving the flag and URL in AppState. A view with a
     * listener but no case here does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.layout_icon_share_setting:
                this.shareApp();
                break;
            case R.id.layout_icon_update_setting:
                this.checkUpdate();
                break;
            case R.id.layout_icon_about_setting:
                this.showAboutDialog();
                break;
            case R.id.layout_icon_take_pic_setting:
                openScanner();
                break;
            case R.id.layout_icon_game_setting:
                startActivity(new Intent(this, GamesActivity.class));
                break;
            case R.id.layout_icon_cloud_page:
                AppState.loadHomeUrl = true;
                AppState.homeUrl = app.mejustConfig.mejustOther.url_mejust_shop;
                finish();
                break;
            case R.id.layout_icon_fashion_page:
                AppState.loadHomeUrl = true;
                AppState.homeUrl = app.mejustConfig.mejustOther.url_fashion_news;
                finish();
                break;
            case R.id.layout_icon_community_page:
                AppState.loadHomeUrl = true;
                AppState.homeUrl = app.mejustConfig.mejustOther.url_community;
                finish();
                break;
            case R.id.layout_icon_promote_page:
                AppState.loadHomeUrl = true;
                AppState.homeUrl = app.mejustConfig.mejustOther.url_newest_goods;
                finish();
                break;
        }
    }
    
    /**
     * Wires every tile and the back bar to this activity's onClick.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_setting_main);
        findViewById(R.id.layout_icon_share_setting).setOnClickListener(this);
        findViewById(R.id.layout_icon_update_setting).setOnClickListener(this);
        findViewById(R.id.layout_icon_about_setting).setOnClickListener(this);
        findViewById(R.id.layout_icon_take_pic_setting).setOnClickListener(this);
        findViewById(R.id.layout_icon_game_setting).setOnClickListener(this);
        findViewById(R.id.layout_icon_cloud_page).setOnClickListener(this);
        findViewById(R.id.layout_icon_community_page).setOnClickListener(this);
        findViewById(R.id.layout_icon_promote_page).setOnClickListener(this);
        findViewById(R.id.layout_icon_fashion_page).setOnClickListener(this);
        findViewById(R.id.title_back).setOnClickListener(this);
        
    }
    
    /**
     * Sets AppState.requestType to 16 each time the screen comes to the foreground, then honours
     * finishOnResume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppState.requestType = 16;
        if (finishOnResume) {
            finish();
        }
    }
}
