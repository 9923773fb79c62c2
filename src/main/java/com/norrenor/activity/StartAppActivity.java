/*
 * Runs the splash screen. onCreate clears the cached config, prepares the database and the folders
 * on external storage, and asks the server for the latest version. Whatever the update reply,
 * routeToNextScreen then picks the next step from "user_info": the guide on first run, an
 * automatic login when "remember" is set, a user-config fetch when a session cookie exists, or
 * else the web view. Login and config replies arrive in handleMessage, which stores the user
 * config and the session cookie before opening WebViewActivity. The launched flag keeps a second
 * next screen from being started.
 */
package com.norrenor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;

import com.norrenor.R;
import com.norrenor.bean.ConfigAll;
import com.norrenor.bean.UserConfig;
import com.norrenor.database.DatabaseLoader;
import com.norrenor.util.AppState;
import com.norrenor.util.CookieHelper;
import com.norrenor.util.CryptoUtil;
import com.norrenor.util.DeviceUtil;
import com.norrenor.util.StringUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class StartAppActivity extends BaseFragmentActivity {
    
    /**
     * All four folders sit under one base folder on external storage; createAppDirectories makes
     * them.
     */
    private String baseDir = Environment.getExternalStorageDirectory() + "/qinghe";
    private String imageDir = baseDir + "/img";
    private String tempDir = baseDir + "/temp";
    private String appDir = baseDir + "/norrenor";
    /**
     * Set just before the first next screen is started. Every start checks it, so replies that
     * arrive later don't open another screen.
     */
    private boolean launched = false;
    public DatabaseLoader startupManager;
    
    /**
     * Does nothing when external storage is not mounted. mkdirs also creates missing parents, and
     * a failed mkdirs is ignored.
     */
    private void createAppDirectories() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File fileBase = new File(baseDir);
            if (!fileBase.exists()) {
                fileBase.mkdirs();
            }
            File fileImage = new File(imageDir);
            if (!fileImage.exists()) {
                fileImage.mkdirs();
            }
            File fileTemp = new File(tempDir);
            if (!fileTemp.exists()) {
                fileTemp.mkdirs();
            }
            File fileApp = new File(appDir);
            if (!fileApp.exists()) {
                fileApp.mkdirs();
            }
        }
    }
    
    private void checkAppUpdate() {
        sendRequest(2);
    }
    
    /**
     * is_first defaults to true, so a fresh install shows WhatsNew, and WhatsNew sets it to false.
     */
    private void routeToNextScreen() {
        Boolean isFirstIn = false;
        SharedPreferences startSharedPrefs = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        isFirstIn = startSharedPrefs
                .getBoolean("is_first", true);
        if (isFirstIn) {
            if (!launched) {
                launched = true;
                Intent intent = new Intent(StartAppActivity.this, WhatsNew.class);
                startActivity(intent);
                this.finish();
            }
        } else {
            
            // With saved credentials, the stored password goes through CryptoUtil.swapSegments and
            // then StringUtils.removeChars before it is put into the JSON. The message with what =
            // 1 and the JSON body is posted on handler.
            Boolean remember = startSharedPrefs.getBoolean("remember", false);
            if (remember) {
                Message msg = handler.obtainMessage();
                JSONObject json = new JSONObject();
                msg.what = 1;
                try {
                    json.put("username", startSharedPrefs.getString("user_name", ""));
                    String pd = CryptoUtil
                            .swapSegments(startSharedPrefs.getString("user_psd", ""));
                    json.put("password", StringUtils.removeChars(pd));
                    json.put("act", "login");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                msg.obj = json;
                msg.sendToTarget();
            } else {
                // Without saved credentials, a stored cookie containing "user_sessionid" is
                // reused. Its session id is sent with the act user_config as message 12.
                CookieHelper cookieHelper = new CookieHelper(this.getApplicationContext());
                String sessionCookie = cookieHelper.getSessionCookie();
                if (sessionCookie != null && sessionCookie.contains("user_sessionid")) {
                    Message msg = handler.obtainMessage();
                    JSONObject json = new JSONObject();
                    msg.what = 12;
                    
                    try {
                        json.put("act", "user_config");
                        json.put("user_sessionid", StringUtils.getSessionId(sessionCookie));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    msg.obj = json;
                    msg.sendToTarget();
                } else {
                    // With no remembered login and no session cookie, the app goes straight to
                    // WebViewActivity.
                    if (!launched) {
                        launched = true;
                        Intent intent = new Intent(StartAppActivity.this, WebViewActivity.class);
                        startActivity(intent);
                        this.finish();
                    }
                }
            }
        }
    }
    
    /**
     * Case 2 checks the version reply like SettingActivity does, but shows no toast; a newer
     * version is only stored in "user_info". version_time is not written here, so if it was never
     * written before, WebViewActivity's two-day check passes at once. The finally block makes
     * routing happen on every outcome, including "0", "", "2" and a JSON error.
     */
    @Override
    public Object handleMessage(int msgType, Message msg) {
        switch (msgType) {
            case 2:
                try {
                    int versionCode;
                    String version = "";
                    String versionName = "";
                    String versionAddress = "";
                    String versionContent = "";
                    version = (String) msg.obj;
                    // These three replies store nothing and leave the work to the finally block.
                    if ("0".equals(version) || "".equals(version) || "2".equals(version)) {
                        
                    } else {
                        JSONObject versionJson = new JSONObject(version);
                        versionCode = Integer.parseInt(versionJson.getString("id"));
                        if (versionCode <= app.getPackageInfo().versionCode) {
                            
                        } else {
                            versionContent = versionJson.getString("version_content");
                            versionName = versionJson.getString("version_name");
                            versionName = "\u6674\u79be".concat(versionName);
                            versionAddress = versionJson.getString("version_address");
                            
                            SharedPreferences sharedPref = getSharedPreferences("user_info",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor sharedEditor = sharedPref.edit();
                            sharedEditor.putInt("version_code", versionCode);
                            sharedEditor.putString("version_name", versionName);
                            sharedEditor.putString("version_address", versionAddress);
                            sharedEditor.putString("version_content", versionContent);
                            sharedEditor.commit();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    routeToNextScreen();
                }
                break;
            // Login reply. msg.obj is a ConfigAll whose userConfig becomes app.userConfig, and its
            // session id is copied into AppState.
            case 1:
                ConfigAll config = (ConfigAll) msg.obj;
                app.userConfig = config.userConfig;
                AppState.sessionId = app.userConfig.user_sessionid;
                // onCreate sets mejustConfig to null, so the cookie for cookie_url is only written
                // if the config has been filled in since then.
                if (app.mejustConfig != null) {
                    CookieHelper cookieHelper = new CookieHelper(getApplicationContext());
                    AppState.cookieUrl = app.mejustConfig.mejustOther.cookie_url;
                    cookieHelper.setSessionCookie(AppState.cookieUrl, AppState.sessionId);
                }
                if (!launched) {
                    // sessionExpired is cleared after a login (1) and a failure (100), but not
                    // after the config fetch (12).
                    AppState.sessionExpired = false;
                    launched = true;
                    Intent intent = new Intent(StartAppActivity.this, WebViewActivity.class);
                    startActivity(intent);
                    this.finish();
                }
                break;
            // Config reply for a reused cookie; here msg.obj is already a UserConfig.
            case 12:
                UserConfig user = (UserConfig) msg.obj;
                app.userConfig = user;
                AppState.sessionId = app.userConfig.user_sessionid;
                if (app.mejustConfig != null) {
                    CookieHelper cookieHelper = new CookieHelper(getApplicationContext());
                    AppState.cookieUrl = app.mejustConfig.mejustOther.cookie_url;
                    cookieHelper.setSessionCookie(AppState.cookieUrl, AppState.sessionId);
                }
                if (!launched) {
                    launched = true;
                    Intent intent = new Intent(StartAppActivity.this, WebViewActivity.class);
                    startActivity(intent);
                    this.finish();
                }
                break;
            // A failed request still opens the web view, so the splash screen moves on even when
            // login or the config fetch fails.
            case 100:
                if(!launched){
                    AppState.sessionExpired = false;
                    launched = true;
                    Intent intent = new Intent(StartAppActivity.this, WebViewActivity.class);
                    startActivity(intent);
                    this.finish();
                }
                break;
        }
        return null;
    }
    
    /**
     * Only id 2 fills jsonData; any other id reaches the base sendRequest with an empty body.
     */
    @Override
    public void sendRequest(int requestId) {
        outMessage = handler.obtainMessage();
        jsonData = new JSONObject();
        switch (requestId) {
            case 2:
                try {
                    PackageInfo packageInfo = app.getPackageInfo();
                    jsonData.put("id", packageInfo.versionCode);
                    jsonData.put("act", "update_version");
                    jsonData.put("platform", "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        super.sendRequest(requestId);
    }
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Cleared on every launch; the cookie steps in handleMessage test this field for null.
        app.mejustConfig = null;
        setContentView(R.layout.activity_start_app_main);
        AppState.debugMode = true;
        // The loader is created only once per instance, and it is opened and closed right away.
        if (startupManager == null) {
            startupManager = new DatabaseLoader(this);
            startupManager.open();
            startupManager.close();
        }
        DeviceUtil.initScreenSize(this);
        createAppDirectories();
        // The version check comes last, and its reply in handleMessage case 2 starts the routing.
        checkAppUpdate();
    }
    
}
