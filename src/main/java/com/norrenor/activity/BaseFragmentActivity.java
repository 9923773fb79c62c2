/*
 * Shared base activity that connects each screen to the application object, an AppContext request
 * handler and a loading dialog in onCreate, then offers helpers to subclasses. Requests leave
 * through sendRequest, which sends outMessage and keeps a copy in requestMessage, so that
 * handleMessage can rebuild the request and offer a retry dialog when action 100 reports a
 * failure. It also drives the downloaded-update flow (checkDownloadStatus reads the id in
 * downloadPrefs and installs the file), the IM setup (buildLoginConfig, saveLoginConfig,
 * startImServices), notifications, and back-key handling chosen by the static
 * AppState.requestType. The click timestamps and appContext are static, so every instance shares
 * them, while outMessage, downloadManager and downloadPrefs are not assigned in this class.
 */
package com.norrenor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import cn.jpush.android.api.JPushInterface;

import com.norrenor.R;
import com.norrenor.application.NorreNorApp;
import com.norrenor.callback.MessageHandler;
import com.norrenor.handler.AppContext;
import com.norrenor.openfire.bean.LoginConfig;
import com.norrenor.openfire.service.IMChatService;
import com.norrenor.openfire.service.IMContactService;
import com.norrenor.openfire.service.IMSystemMsgService;
import com.norrenor.openfire.service.ReConnectService;
import com.norrenor.openfire.util.JidConstants;
import com.norrenor.util.AppState;
import com.norrenor.widget.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class BaseFragmentActivity extends FragmentActivity implements
		MessageHandler {
	/**
	 * Back-press times in milliseconds, kept static so the two-second double-press window of
	 * handleBackToHome and handleBackExitApp spans every activity instance.
	 */
	private static long lastExitClickTime = 0;
	private static long currentClickTime = 0;
	/** download status name key */
	public static String downloadIdKey = "downloadId";
	/** check download download status receiver has registered */
	public static int downloadReceiverRegistered = 0;
	/** application context */
	protected static Context appContext = null;
	/** user operate request handler & template message construct tool */
	public AppContext handler;
	/** current application instance */
	public NorreNorApp app;

	/**
	 * Payload for the next request; sendRequest attaches it both to outMessage and to the saved
	 * requestMessage.
	 */
	public JSONObject jsonData;// json数据
	/**
	 * Copy of the last request made by sendRequest; it stays null until the first sendRequest, and
	 * handleMessage reads it to build a retry.
	 */
	public Message requestMessage;// 请求消息
	/**
	 * Not assigned in this class, so a subclass sets it before calling sendRequest.
	 */
	public Message outMessage;// 输出消息
	public boolean isLoading = false;
	public LoadingDialog requestDialog;// loading dialog shown while a request runs
	/**
	 * Queried and cleaned up by checkDownloadStatus; not assigned in this class.
	 */
	public DownloadManager downloadManager;

	/**
	 * Holds the current download id under downloadIdKey and the file name under "name";
	 * checkDownloadStatus clears every entry when the download fails or its file cannot be found.
	 */
	public SharedPreferences downloadPrefs;
	public BroadcastReceiver downloadReceiver;
	public NotificationManager notificationManager;

	/**
	 * The receiver is built once per instance, so checkDownloadStatus unregisters the same object
	 * that was registered; the loading dialog stays null until onCreate.
	 */
	public BaseFragmentActivity() {
		requestDialog = null;
		downloadReceiver = new DownloadCompleteReceiver(this);
	}

	/**
	 * Only action 100 is handled: it takes a fresh Message from the handler with the what and obj
	 * of the last request and shows the retry dialog, using message.obj as its text. Other ids are
	 * ignored and null is always returned. sendRequest must have run first, because requestMessage
	 * is read here.
	 */
	@Override
	public Object handleMessage(int actionId, Message message) {

		switch (actionId) {
		// show the retry dialog for a failed request
		case 100:
			Message retryMessage = handler.obtainMessage();
			retryMessage.what = requestMessage.what;
			retryMessage.obj = requestMessage.obj;
			BaseFragmentActivity.this.showRetryDialog("" + message.obj,
					appContext, retryMessage, requestDialog);
			break;
		default:
			break;
		}
		return null;
	}

	/**
	 * Sends outMessage with the given type and jsonData, then keeps a separate Message with the
	 * same type and payload in requestMessage. The sent message belongs to the queue once
	 * sendToTarget runs, so handleMessage copies from this saved one when it retries.
	 */
	public void sendRequest(int requestType) {
		outMessage.what = requestType;
		outMessage.obj = jsonData;
		outMessage.sendToTarget();
		requestMessage = handler.obtainMessage();
		requestMessage.obj = jsonData;
		requestMessage.what = requestType;
	}

	@Override
	public void onStateChanged(int from, int to) {
		
	}

	/**
	 * The tap target cls receives the extras to (the jid with JidConstants.DOMAIN_SUFFIX removed),
	 * jid, and an empty imgURL, which are the extras ChatActivity reads. Notification id 0 and
	 * request code 0 are fixed, so each call replaces the previous notification, and
	 * FLAG_UPDATE_CURRENT overwrites the extras of the pending intent.
	 */
	public void showNotification(int iconRes, String tickerText,
			String content, Class<?> cls, String jid) {
		Intent intent = new Intent(this, cls);
		intent.putExtra(
				"to",
				jid.replace(
						JidConstants.DOMAIN_SUFFIX, ""));
		intent.putExtra("jid", jid);
		intent.putExtra("imgURL", "");
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification notification = new Notification.Builder(this).setAutoCancel(true)
				.setSmallIcon(iconRes).setTicker(tickerText).setDefaults(Notification.DEFAULT_SOUND)
				.setContentTitle(tickerText).setContentText(content).setContentIntent(contentIntent).build();
		notificationManager.notify(0, notification);
	}

	/**
	 * Writes each LoginConfig field to the eim_login_set preferences with one commit per key, so
	 * each value is stored synchronously as it is written.
	 */
	public void saveLoginConfig(LoginConfig config) {
		SharedPreferences settings = getSharedPreferences("eim_login_set",
				Context.MODE_PRIVATE);
		// 配置信息
		settings.edit()
				.putString("xmpp_host",
						config.getXmppHost()).commit();
		settings.edit().putInt("xmpp_port", config.getXmppPort())
				.commit();
		settings.edit()
				.putString("xmpp_service_name",
						config.getXmppServiceName()).commit();
		// 用户相关信息
		settings.edit().putString("username", config.getUsername())
				.commit();
		settings.edit().putString("password", config.getPassword())
				.commit();

		// 登录相关信息
		settings.edit().putBoolean("isAutoLogin", config.isAutoLogin())
				.commit();
		settings.edit().putBoolean("isNovisible", config.isNovisible())
				.commit();
		settings.edit().putBoolean("isRemember", config.isRemember())
				.commit();
		settings.edit().putBoolean("is_online", config.isOnline())
				.commit();
		settings.edit().putBoolean("isFirstStart", config.isFirstStart())
				.commit();
	}

	/**
	 * Hands the file to the activity that views the APK mime type, using a file: URI built from
	 * the path.
	 */
	public void installApk(File file) {
		Intent intent = new Intent();
		// 执行动作
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.parse("file://" + file.toString()),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	public void showRetryDialog(String message, Context context,
			final Message retryMessage, final LoadingDialog loadingDialog) {
		showRetryDialog(message, context, retryMessage, loadingDialog, false);
	}

	/**
	 * The positive button passes loadingDialog and retryMessage to ConfirmSendListener, and the
	 * negative button uses CancelListener. The negative label is R.string.close, or
	 * R.string.cancel when isForChannelError is true.
	 */
	public void showRetryDialog(String message, Context context,
			final Message retryMessage, final LoadingDialog loadingDialog,
			boolean isForChannelError) {
		String cancelLabel = context.getResources().getString(
				R.string.close);
		if (isForChannelError && context != null) {
			cancelLabel = context.getResources().getString(R.string.cancel);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.fail_for_get_data)
				.setMessage(message)
				.setPositiveButton(R.string.re_reqest_data,
						new ConfirmSendListener(this, loadingDialog, retryMessage))
				.setNegativeButton(cancelLabel, new CancelListener(this));
		builder.show();
	}

	/**
	 * <pre>
	 * 启动一个app
	 * </pre>
	 */
	public boolean launchApp(String packageName) {
		
		// Returns false when the package is not installed or has no launcher activity; otherwise
		// it starts a launcher activity of that package and returns true.
		boolean isSuccess = true;
		PackageInfo pi;
		try {
			pi = appContext.getPackageManager().getPackageInfo(packageName, 0);
			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			resolveIntent.setPackage(pi.packageName);

			PackageManager pManager = appContext.getPackageManager();
			List apps = pManager.queryIntentActivities(resolveIntent, 0);

			// Only the first match is used when a package declares several launcher activities.
			ResolveInfo ri = apps.isEmpty() ? null : (ResolveInfo) apps.iterator().next();
			if (ri != null) {
				String pkgName = ri.activityInfo.packageName;
				String className = ri.activityInfo.name;

				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);

				ComponentName cn = new ComponentName(pkgName, className);
				intent.setComponent(cn);
				startActivity(intent);
			} else {
				isSuccess = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			isSuccess = false;
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Looks up the download whose id is stored under downloadIdKey (0 when none is stored) and
	 * acts on its status. A failure removes the download, clears downloadPrefs and unregisters the
	 * receiver; success installs the named file; paused, pending and running change nothing. When
	 * the query returns no row, nothing happens except closing the cursor.
	 */
	@SuppressLint("NewApi")
	public void checkDownloadStatus() {
		DownloadManager.Query query = new DownloadManager.Query();
		long downloadId = downloadPrefs.getLong(downloadIdKey, 0);
		query.setFilterById(downloadId);
		Cursor c = downloadManager.query(query);
		if (c.moveToFirst()) {
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			switch (status) {
			case DownloadManager.STATUS_FAILED:
				downloadManager.remove(downloadPrefs.getLong(downloadIdKey, 0));
				downloadPrefs.edit().clear().commit();
				// The flag is reset before unregistering, so the receiver is unregistered at most
				// once while the flag stays 0.
				if (downloadReceiverRegistered == 1) {
					downloadReceiverRegistered = 0;
					unregisterReceiver(downloadReceiver);
				}
				break;
			case DownloadManager.STATUS_PAUSED:
				break;
			case DownloadManager.STATUS_PENDING:
				break;
			case DownloadManager.STATUS_RUNNING:
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				// 下载完成安装APK
				String fileName = downloadPrefs.getString("name", null);
				// Without a stored file name the file cannot be located, so the download is
				// discarded and a toast is shown.
				if (fileName == null) {
					downloadManager.remove(downloadPrefs.getLong(downloadIdKey, 0));
					downloadPrefs.edit().clear().commit();
					app.showToast("\u83b7\u53d6\u5931\u8d25\uff0c\u8bf7\u518d\u8bd5\u4e00\u6b21");
				} else {
					// The file is looked up in the download folder at the root of external
					// storage, under the name stored as "name".
					File apkFile= new File(Environment.getExternalStorageDirectory()+File.separator+"download"+File.separator, fileName);
					if (apkFile.exists()) {
						// Before the installer opens, the remember flag and the saved password are
						// removed from user_info.
						SharedPreferences userInfoPrefs = getSharedPreferences("user_info",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = userInfoPrefs.edit();
						editor.remove("remember");
						editor.remove("user_psd");
						editor.commit();
						installApk(apkFile);
						if (downloadReceiverRegistered == 1) {
							downloadReceiverRegistered = 0;
							unregisterReceiver(downloadReceiver);
						}						
					} else {
						downloadManager.remove(downloadPrefs.getLong(downloadIdKey, 0));
						downloadPrefs.edit().clear().commit();
						app.showToast("\u83b7\u53d6\u5931\u8d25\uff0c\u8bf7\u518d\u8bd5\u4e00\u6b21");
					}
				}
				break;
			}
		}
		c.close();
	}

	/**
	 * The first press, or any press more than 2000 ms after the last counted one, only records the
	 * time and shows a toast; a press within 2000 ms sends the user to the home screen without
	 * finishing the activity. For example, presses at t=0 and t=1500 go home, while at t=0 and
	 * t=2500 the second press only shows the toast again.
	 */
	public void handleBackToHome() {
		currentClickTime = System.currentTimeMillis();
		if (currentClickTime - lastExitClickTime > 2000) {
			lastExitClickTime = currentClickTime;
			app.showToast("\u518d\u70b9\u51fb\u4e00\u6b21\u8fd4\u56de\u952e\uff0c\u9000\u51fa\u7a0b\u5e8f.");
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		}
	}

	/**
	 * Uses the same two-press timing as handleBackToHome, but the second press resets the AppState
	 * debug and session flags and the home URL, then finishes this activity.
	 */
	public void handleBackExitApp() {
		currentClickTime = System.currentTimeMillis();
		if (currentClickTime - lastExitClickTime > 2000) {
			lastExitClickTime = currentClickTime;
			app.showToast("\u518d\u70b9\u51fb\u4e00\u6b21\u8fd4\u56de\u952e\uff0c\u9000\u51fa\u7a0b\u5e8f.");
		} else {
			AppState.debugMode = false;
			AppState.sessionExpired = false;
			AppState.homeUrl = "http://www.store.example/wap2/";
			BaseFragmentActivity.this.finish();
		}
	}
	
	/**
     * 创建LoginConfig对象
     */
    public LoginConfig buildLoginConfig() {
    	// Copies the XMPP host, port and service name from the app configuration and the
    	// credentials from userConfig; parseInt throws NumberFormatException if xmpp_port is not a
    	// number. Auto-login, invisibility and remember are always on, and first start is always
    	// off.
    	LoginConfig config = new LoginConfig();
		// 应用的配置信息
		config.setXmppHost(app.mejustConfig.mejustOther.xmpp_host);
		config.setXmppPort(Integer.parseInt(app.mejustConfig.mejustOther.xmpp_port));
		// 用户相关配置
		config.setUsername(app.userConfig.user_name);
		config.setPassword(app.userConfig.open_psd);
		config.setXmppServiceName(app.mejustConfig.mejustOther.xmpp_service_name);
		config.setAutoLogin(true);
		config.setNovisible(true);
		config.setRemember(true);
		config.setFirstStart(false);
		
		return config;
	}

	/**
	 * 启动相关服务
	 */
	public void startImServices() {
		// Starts the contact, chat, reconnect and system-message services in that order; calling
		// startService on a service that is already running only delivers a new start command.
		Intent intentService = new Intent(this, IMContactService.class);
		startService(intentService);

		intentService = new Intent(this, IMChatService.class);
		startService(intentService);
		
		intentService = new Intent(this, ReConnectService.class);
		startService(intentService);
		
		intentService = new Intent(this, IMSystemMsgService.class);
		startService(intentService);
	}

	/**
	 * The behaviour depends on AppState.requestType, which screens set in onResume, such as
	 * CaptureActivity (8), ChatActivity (10) and ChatHistoryActivity (12). Values not listed fall
	 * back to the default back handling.
	 */
	@Override
	public void onBackPressed() {
		int requestType = AppState.requestType;
		switch (requestType) {
		// pages that simply close on back
		case 0:
		case 7:
		case 8:
		case 10:
		case 11:
		case 12:
		case 14:
		case 15:
		case 16:
		case 17:
			BaseFragmentActivity.this.finish();
			break;
		// pages that need a second back press within two seconds to close
		case 4:
		case 5:
		case 9:
			handleBackExitApp();
			break;
		// Type 6 takes the same double-press exit path as 4, 5 and 9.
		case 6:
			handleBackExitApp();
			break;
		default:
			super.onBackPressed();
			break;
		}
	}

	/**
	 * appContext, app, handler and the loading dialog are set before super.onCreate, so they
	 * already exist when restored fragments are created during that call. appContext is static and
	 * points to the most recently created activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		appContext = this;
		app = (NorreNorApp) getApplication();
		handler = new AppContext(this, app);
		requestDialog = NorreNorApp.getInstance().createLoadingDialog(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Pause and resume are reported to MobclickAgent and JPushInterface after the framework
	 * callback, and onResume mirrors this order.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}
}
