/*
 * Dialog button handler on the web view screen that fetches an APK named fileName from downloadUrl
 * with the system DownloadManager into the public downloads folder. It rejects names that resolve
 * outside the download directory. It then stores the download id in the default SharedPreferences
 * under BaseFragmentActivity.downloadIdKey, and registers the activity's downloadReceiver for
 * DownloadManager completion broadcasts.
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

class WebDownloadListener implements DialogInterface.OnClickListener{
	final WebViewActivity activity;
	private final String downloadUrl;
	private final String fileName;

	WebDownloadListener(WebViewActivity activity, String fileName, String downloadUrl){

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
		// A path-escaping name, for example "../x", ends the click here with only the dialog
		// closed.
		if(!isInDirectory(downloadDir,new File(downloadDir,fileName.concat(".apk")))){
			return;
		}

		activity.downloadPrefs=PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());

		activity.downloadManager=(DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);

		// This field is static and shared across activities; the id written below is keyed by this
		// file name.
		BaseFragmentActivity.downloadIdKey=fileName;

		Uri uri=Uri.parse(downloadUrl);
		DownloadManager.Request request=new DownloadManager.Request(uri);
		// The download may run over mobile data or Wi-Fi, but not while roaming.
		request.setAllowedNetworkTypes(
				DownloadManager.Request.NETWORK_MOBILE|DownloadManager.Request.NETWORK_WIFI);
		request.setAllowedOverRoaming(false);

		MimeTypeMap mimeTypeMap=MimeTypeMap.getSingleton();
		// The MIME type is null if the URL's extension maps to no known type.
		String mimeString=mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(downloadUrl));
		request.setMimeType(mimeString);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

		request.setVisibleInDownloadsUi(true);
		File file=new File(Environment.getExternalStorageDirectory()
				+File.separator+"download"+File.separator,fileName.concat(".apk"));
		// An old file with the same name is deleted first, so the download writes to a free name.
		if(file.exists()){
			file.delete();
		}

		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,fileName.concat(".apk"));

		request.setTitle(fileName);

		// downloadID remains 0 when enqueue throws. The saved preference, the toast and the
		// receiver registration after the try block still happen.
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

		// Registration is followed by setting the static downloadReceiverRegistered flag to 1.
		activity.registerReceiver(activity.downloadReceiver,new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		BaseFragmentActivity.downloadReceiverRegistered=1;
	}

	/**
	 * Compares canonical paths, with a trailing separator on the directory, so "download2/x.apk"
	 * does not count as inside "download". An IOException while resolving yields false.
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
