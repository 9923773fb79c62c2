/*
 * Hosts the main web page inside a sliding-menu layout. onCreate copies an optional "url" extra
 * into AppState.homeUrl and, on a fresh start, adds one SliderWebFragment under a fixed tag into
 * the menu drawer's content container. It then runs the version reminder. Fragment changes go
 * through beginTransaction, which reuses one pending transaction, and commitTransaction, which
 * commits it only when it is not empty. Camera and crop results go to the fragment's
 * handleActivityResult; all other results go to its onActivityResult.
 */
package com.norrenor.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.norrenor.R;
import com.norrenor.fragment.SliderWebFragment;
import com.norrenor.openfire.login.LoginTask;
import com.norrenor.util.AppState;
import com.norrenor.util.AppUpdater;
import com.norrenor.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends BaseSlider {
    
    /**
     * Tag of the shown fragment. On restore it is read back from the saved state under the same
     * string that serves as the tag.
     */
    private String currentFragmentTag;
    private FragmentManager fragmentManager;
    /**
     * One pending transaction shared by showFragment and commitTransaction; it is null whenever
     * nothing is pending.
     */
    private FragmentTransaction fragmentTransaction;
    
    /**
     * Request codes for photo capture and cropping; their results are passed to
     * SliderWebFragment.handleActivityResult.
     */
    private final int cameraRequestCode = 1006;
    private final int cropRequestCode = 1007;
    
    /**
     * Reuses a fragment the manager already holds under the tag, such as one restored after
     * recreation; otherwise it creates a new one bound to menuDrawer and menuView.
     */
    private Fragment findOrCreateFragment(String tag) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = SliderWebFragment.newInstance(menuDrawer, menuView);
        }
        return fragment;
    }
    
    /**
     * Runs only while AppState.notifyEnabled is set, and clears the flag whether or not a dialog
     * is shown. A dialog appears only if the stored version_code is above the installed one and
     * version_time is more than two days old. Example: a version_time of 0 always passes, while a
     * dialog shown an hour ago blocks the reminder.
     */
    private void checkVersionUpdate() {
        if (AppState.notifyEnabled) {
            int versionCode = 0;
            SharedPreferences sharedPref = getSharedPreferences("user_info", Context.MODE_PRIVATE);
            versionCode = sharedPref.getInt("version_code", 0);
            if (versionCode != 0) {
                if (app.getPackageInfo().versionCode < versionCode) {
                    // remind again at most every two days
                    if (System.currentTimeMillis() - 2 * 24 * 3600 * 1000 > sharedPref.getLong(
                            "version_time", 0)) {
                        showUpdateDialog();
                    }
                }
            }
            AppState.notifyEnabled = false;
        }
    }
    
    /**
     * Writes version_time first, then shows the name, address and text that SettingActivity or
     * StartAppActivity saved. The choice of dialog by API level is the same as in SettingActivity.
     */
    private void showUpdateDialog() {
        SharedPreferences sharedPref = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedEditor = sharedPref.edit();
        sharedEditor.putLong("version_time", System.currentTimeMillis());
        sharedEditor.commit();
        String versionName = sharedPref.getString("version_name", "");
        String versionAddress = sharedPref.getString("version_address", "");
        String versionContent = sharedPref.getString("version_content", "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(versionName);
            builder.setMessage(versionContent);
            builder.setPositiveButton("\u66f4\u65b0", new WebDownloadListener(this, versionName,
                    versionAddress));
            builder.setNegativeButton("\u7a0d\u540e\u66f4\u65b0", new WebViewDismissListener(this));
            AlertDialog updateDialog = builder.create();
            updateDialog.show();
        } else {
            AppUpdater updater = new AppUpdater(this);
            Map<String, String> versionMap = new HashMap<String, String>();
            versionMap.put("name", versionName);
            versionMap.put("url", versionAddress);
            updater.showUpdateDialog(versionName, versionContent, versionMap);
        }
    }
    
    /**
     * Attaches a detached fragment, or adds one that is not yet added under fragmentTag; an
     * attached, added fragment is left as is. This only queues the change, so commitTransaction
     * must follow.
     */
    protected void showFragment(final int containerViewId, final Fragment fragment,
            final String fragmentTag) {
        if (fragment != null) {
            if (fragment.isDetached()) {
                beginTransaction();
                fragmentTransaction.attach(fragment);
            } else if (!fragment.isAdded()) {
                beginTransaction();
                fragmentTransaction.add(containerViewId, fragment, fragmentTag);
            }
        }
    }
    
    /**
     * Runs a LoginTask with the caller's loading dialog, this activity, the inherited
     * buildLoginConfig() result and isLoading.
     */
    public void startChatLogin(LoadingDialog loadingDialog) {
        LoginTask task = new LoginTask(app, loadingDialog, this, buildLoginConfig(), isLoading);
        task.execute();
    }
    
    @Override
    protected int getDragMode() {
        return 1;
    }
    
    /**
     * Creates the transaction with a fade the first time it is needed; later calls return the same
     * one until it is committed.
     */
    protected FragmentTransaction beginTransaction() {
        if (fragmentTransaction == null) {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        return fragmentTransaction;
    }
    
    /**
     * Commits at most once per pending transaction and resets the field so the next change starts
     * a new one. An empty transaction is kept rather than committed.
     */
    protected void commitTransaction() {
        if (fragmentTransaction != null && !fragmentTransaction.isEmpty()) {
            fragmentTransaction.commit();
            fragmentTransaction = null;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SliderWebFragment sliderWeb = null;
        // Results with other request codes go to the web fragment's own onActivityResult, whatever
        // the resultCode.
        if (requestCode != cameraRequestCode && requestCode != cropRequestCode) {
            // other results (the UnionPay plugin's pay_result) go to the web fragment
            fragmentManager.findFragmentByTag("com.norrenor.fragment.WebFragment")
                    .onActivityResult(requestCode, resultCode, data);
        }
        // Camera and crop results are forwarded only on RESULT_OK, and super.onActivityResult also
        // runs only in that case.
        if (resultCode == RESULT_OK && resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case cameraRequestCode:
                case cropRequestCode:
                    sliderWeb = (SliderWebFragment) fragmentManager
                            .findFragmentByTag("com.norrenor.fragment.WebFragment");
                    sliderWeb.handleActivityResult(requestCode, resultCode, data);
                    break;
                
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();
        // a page asked for by another screen (native home, lists) is opened instead of the home page
        String url = getIntent().getStringExtra("url");
        if (url != null) AppState.homeUrl = url;
        // On restore the fragment manager brings the fragment back itself, so only the tag is read
        // here.
        if (savedInstanceState != null) {
            currentFragmentTag = savedInstanceState.getString("com.norrenor.fragment.WebFragment");
        } else {
            currentFragmentTag = "com.norrenor.fragment.WebFragment";
            this.showFragment(menuDrawer.getContentContainer().getId(),
                    findOrCreateFragment(currentFragmentTag), currentFragmentTag);
            commitTransaction();
        }
        setContentView(R.layout.activity_layout_web_view_framwork);
        this.checkVersionUpdate();
    }
    
}
