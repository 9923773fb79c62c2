/*
 * Built with no Looper argument, so it runs on the thread that created the AppUpdater and turns
 * DownloadThread's codes into UI work. Code 1 shows owner.progress on the bar, 2 clears stored
 * login entries and installs, and 3 deletes the partial APK and shows a toast.
 */
package com.norrenor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.norrenor.R;

import java.io.File;

class UpdateHandler extends Handler {
    final AppUpdater owner;

    UpdateHandler(AppUpdater owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            owner.progressBar.setProgress(owner.progress);
            break;
        case 2:
            // 删除记住登录的设置, 然后安装
            SharedPreferences.Editor prefEditor = owner.context.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit();
            prefEditor.remove("remember");
            prefEditor.remove("");
            // commit writes synchronously, so the entries are gone before installApk launches the
            // installer.
            prefEditor.commit();
            owner.installApk();
            break;
        case 3:
            new File(owner.downloadPath, ((String) owner.updateInfo.get("name")).concat(".apk")).delete();
            Toast.makeText(owner.context, R.string.fail_for_get_data, Toast.LENGTH_SHORT).show();
            break;
        default:
            break;
        }
    }
}
