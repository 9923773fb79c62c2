/*
 * When the user confirms the dialog, queues a download of the URL through the system
 * DownloadManager into the public downloads folder as name plus ".apk". If queuing throws, it
 * falls back to the download dialog of AppUpdater. It then saves the file name and download id in
 * default shared preferences, under the key held in the static BaseFragmentActivity.downloadIdKey.
 * Finally it shows a toast, registers the activity's downloadReceiver for the download-complete
 * broadcast and sets the static registration flag to 1.
 */
package com.norrenor.activity;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.IntentFilter;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import com.norrenor.util.AppUpdater;

import java.io.File;
import java.util.HashMap;

// 确认下载按钮监听器
class DownloadClickListener implements OnClickListener {
	final MejustActivity activity;
	private final String name;
	private final String url;

	DownloadClickListener(MejustActivity activity, String name, String url) {
		this.activity = activity;
		this.name = name;
		this.url = url;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		
		// 启动系统下载服务
		activity.downloadPrefs = PreferenceManager
				.getDefaultSharedPreferences(activity.getBaseContext());
		activity.downloadManager = (DownloadManager) activity
				.getSystemService(Context.DOWNLOAD_SERVICE);

		// The static key is set to the name here, so the id saved below is stored under this name.
		BaseFragmentActivity.downloadIdKey = name;
		// 进行下载任务请求
		Uri uri = Uri
				.parse(url);
		DownloadManager.Request request = new Request(uri);
		// 设置允许使用的网络类型，这里是移动网络和wifi都可以
		request.setAllowedNetworkTypes(Request.NETWORK_MOBILE
				| Request.NETWORK_WIFI);
		// 设置漫游状态下是否可以下载
		request.setAllowedOverRoaming(false);
		// 设置文件类型
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		// If the URL has no recognised extension, the MIME type passed on is null.
		String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
		request.setMimeType(mimeType);
		request.setNotificationVisibility(Request.VISIBILITY_VISIBLE);
		request.setVisibleInDownloadsUi(true);
		File file = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "download" + File.separator,
				name.concat(".apk"));
		// An earlier file with the same name in the download folder is deleted before the new
		// download is queued.
		if (file.exists()) {
			file.delete();
		}
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
				name.concat(".apk"));
		// 设置通知栏标题
		request.setTitle(name);

		// If enqueue throws, the id stays 0, and that 0 is still saved to preferences below.
		long downloadId = 0;
		try {
			// 将任务加入下载队列，否则不会进行下载
			downloadId = activity.downloadManager.enqueue(request);

		} catch (Exception e) {
			AppUpdater updater = new AppUpdater(activity);
			HashMap map = new HashMap();
			map.put("name", name);
			map.put("url", url);
			updater.showDownloadDialog(map);
		}

		// 保存id到preferences
		Editor editor = activity.downloadPrefs.edit();
		editor.putString("name", name.concat(".apk"));
		editor.putLong(BaseFragmentActivity.downloadIdKey, downloadId);
		editor.commit();

		activity.app.showToast(name + "\u5f00\u59cb\u4e0b\u8f7d\u3002");

		// 注册广播接收者，监听下载完成
		activity.registerReceiver(activity.downloadReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		BaseFragmentActivity.downloadReceiverRegistered = 1;
	}
}
