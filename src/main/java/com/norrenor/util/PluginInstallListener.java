/*
 * Install-button handler for the UnionPay prompt: copies the bundled UPPayPluginEx.apk asset to
 * temp.apk in the app's files directory via PayHelper.copyAsset, then opens it with the package
 * installer. When the copy fails, the dialog just closes.
 */
package com.norrenor.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

class PluginInstallListener implements DialogInterface.OnClickListener {
	final PayHelper owner;

	PluginInstallListener(PayHelper owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		File apkFile = new File(owner.activity.getFilesDir(), "temp.apk");
		String apkPath = apkFile.getAbsolutePath();
		if (owner.copyAsset(owner.activity, "UPPayPluginEx.apk", apkPath)) {
			// 安装程序需要读取该文件
			apkFile.setReadable(true, false);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + apkPath),
					"application/vnd.android.package-archive");
			owner.activity.startActivity(intent);
		}
	}
}
