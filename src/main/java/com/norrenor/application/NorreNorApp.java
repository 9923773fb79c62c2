/*
 * Application object that, in onCreate, stores itself in a static field for getInstance, builds
 * the AppController that showToast drives, and starts JPush in debug mode. It also holds the user
 * and home page config objects and login flags as public fields for other code to read.
 */
package com.norrenor.application;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.jpush.android.api.JPushInterface;

import com.norrenor.bean.MejustConfig;
import com.norrenor.bean.UserConfig;
import com.norrenor.widget.AppController;
import com.norrenor.widget.LoadingDialog;

/**
 * Application类
 *
 */
public class NorreNorApp extends Application {
	
	/**
	 * Set in onCreate, so getInstance returns null until the platform has created this
	 * Application.
	 */
	private static NorreNorApp instance = null;
	
	private AppController controller = null;
	
	public UserConfig userConfig;
	
	public MejustConfig mejustConfig;
	
	public boolean isLoggedIn = false;
	
	public boolean isInitialized = false;

	public static NorreNorApp getInstance() {
		return instance;
	}

	public LoadingDialog createLoadingDialog(Activity activity) {
		LoadingDialog loadingDialog = new LoadingDialog(activity);
		loadingDialog.setCancelable(true);
		return loadingDialog;
	}

	/**
	 * Only usable after onCreate has built the controller.
	 */
	public void showToast(String msg) {
		controller.setMessage(msg);
		controller.show();
	}

	/**
	 * Looks up this app's own package with no flags; if the lookup fails it prints the stack trace
	 * and returns null.
	 */
	public PackageInfo getPackageInfo() {
		PackageManager pkgm = this.getPackageManager();
		PackageInfo info = null;
		try {
			info = pkgm.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		   e.printStackTrace();
		}
		return info;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		controller = new AppController(instance);
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
	}

}
