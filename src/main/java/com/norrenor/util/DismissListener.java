/*
 * Negative-button handler for the update prompt: it only closes the prompt, so no download starts
 * and no flag changes.
 */
package com.norrenor.util;

import android.content.DialogInterface;

// 出现更新提示对话框中, 可选择关闭此对话框
class DismissListener implements DialogInterface.OnClickListener {
    final AppUpdater owner;

    DismissListener(AppUpdater owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
