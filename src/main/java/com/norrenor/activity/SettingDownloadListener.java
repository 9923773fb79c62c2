/*
 * Dialog button handler that downloads an APK named fileName from downloadUrl through the system
 * DownloadManager into the public downloads folder. It first checks that the target name stays
 * inside the download directory. It then saves the download id in the default SharedPreferences
 * under the key held in BaseFragmentActivity.downloadIdKey, and registers the activity's
 * downloadReceiver for completion broadcasts.
 */
package com.norrenor.activity;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import com.norrenor.util.AppUpdater;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

class SettingDownloadListener implements DialogInterface.OnClickListener{
	final SettingActivity activity;
	private final String downloadUrl;
	private final String fileName;

	SettingDownloadListener(SettingActivity activity, String fileName, String downloadUrl){

		this.activity=activity;

		this.fileName=fileName;

		this.downloadUrl=downloadUrl;

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings({ "deprecation" })
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		File downloadDir=new File(Environment.getExternalStorageDirectory()+File.separator+"download");
		// A name such as "../x" resolves outside the download directory. The click then does
		// nothing beyond closing the dialog.
		if(!isInDirectory(downloadDir,new File(downloadDir,fileName.concat(".apk")))){
			return;
		}

		activity.downloadPrefs=PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());

		activity.downloadManager=(DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);

		// This field is static, so every activity shares the key, and the id saved below is stored
		// under this file name.
		BaseFragmentActivity.downloadIdKey=fileName;

		Uri uri=Uri.parse(downloadUrl);
		DownloadManager.Request request=new DownloadManager.Request(uri);
		// Both mobile data and Wi-Fi are allowed, but roaming is not.
		request.setAllowedNetworkTypes(
				DownloadManager.Request.NETWORK_MOBILE|DownloadManager.Request.NETWORK_WIFI);
		request.setAllowedOverRoaming(false);

		MimeTypeMap mimeTypeMap=MimeTypeMap.getSingleton();
		// The MIME type is looked up from the URL's extension and is null when that extension is
		// not known.
		String mimeString=mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(downloadUrl));
		request.setMimeType(mimeString);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

		request.setVisibleInDownloadsUi(true);
		File file=new File(Environment.getExternalStorageDirectory()
				+File.separator+"download"+File.separator,fileName.concat(".apk"));
		// Any existing file with the same name is removed before the new download is written to
		// that name.
		if(file.exists()){
			file.delete();
		}

		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,fileName.concat(".apk"));
		request.setTitle(fileName);

		// downloadID stays 0 if enqueue throws. The preference write, the toast and the receiver
		// registration below still run with that value.
		long downloadID = 0;
		try{
			downloadID=activity.downloadManager.enqueue(request);
		}catch (Exception e){
			// fall back to AppUpdater's download dialog
			AppUpdater updater=new AppUpdater(activity);
			HashMap<String,String> info=new HashMap<String,String>();

			info.put("name",fileName);
			info.put("url",downloadUrl);
			updater.showDownloadDialog(info);
		}

		SharedPreferences.Editor editor=activity.downloadPrefs.edit();

		editor.putString("name", fileName.concat(".apk"));
		editor.putLong(BaseFragmentActivity.downloadIdKey, downloadID);
		editor.commit();

		activity.app.showToast(new StringBuilder(fileName).append("开始下载。").toString());

		// After registering, the static downloadReceiverRegistered flag is set to 1.
		activity.registerReceiver(activity.downloadReceiver,new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		BaseFragmentActivity.downloadReceiverRegistered=1;
	}

	/**
	 * Returns true when file's canonical path starts with dir's canonical path plus a separator.
	 * The separator stops a sibling such as download2 from matching. An IOException while
	 * resolving the paths counts as outside.
	 */
	private static boolean isInDirectory(File dir,File file){
		try{
			String base=dir.getCanonicalPath()+File.separator;
			return file.getCanonicalPath().startsWith(base);
		}catch(IOException e){
			return false;
		}
	}

}
