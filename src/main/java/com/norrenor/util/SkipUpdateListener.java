/*
 * Negative-button handler for the progress dialog opened from the update prompt. It closes the
 * dialog, sets the owner's cancelled flag for DownloadThread and removes the
 * BaseFragmentActivity.downloadIdKey entry from the default shared preferences.
 */
package com.norrenor.util;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.norrenor.activity.BaseFragmentActivity;

// 下载进度中, 可选择跳过本次更新
class SkipUpdateListener implements DialogInterface.OnClickListener {

    final AppUpdater owner;

    SkipUpdateListener(AppUpdater owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        owner.cancelled = true;// 此时并不马上 "取消",下载线程在当前读取完成后才退出

        PreferenceManager.getDefaultSharedPreferences(owner.context).edit().remove(BaseFragmentActivity.downloadIdKey)
                .commit();
    }
}
