/*
 * Positive-button handler for the update prompt: it closes the prompt, then opens the progress
 * dialog, which itself starts the download thread.
 */
package com.norrenor.util;

import android.content.DialogInterface;

// 更新提示对话框中, 确认后开始下载
class ConfirmListener implements DialogInterface.OnClickListener {
    final AppUpdater owner;

    ConfirmListener(AppUpdater owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        dialog.dismiss();
        owner.showProgressDialog();
    }
}
