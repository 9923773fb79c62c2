/*
 * Negative-button handler for the download dialog: it closes the dialog and sets the owner's
 * cancelled flag, which DownloadThread checks after each written chunk.
 */
package com.norrenor.util;

import android.content.DialogInterface;

// 下载进度对话框中, 可选择取消本次下载
class CancelListener implements DialogInterface.OnClickListener {
    final AppUpdater owner;

    CancelListener(AppUpdater owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        owner.cancelled = true;
    }
}
