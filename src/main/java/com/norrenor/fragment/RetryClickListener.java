/*
 * Positive-button handler of the retry dialog: it closes the dialog, shows the loading dialog
 * again and sends the saved request message, which repeats the failed request with the same type
 * and params.
 */
package com.norrenor.fragment;

import android.content.DialogInterface;
import android.os.Message;

import com.norrenor.widget.LoadingDialog;

/**
 * 请求失败后，弹出框提示用户是否重新请求
 */
class RetryClickListener implements DialogInterface.OnClickListener {
    final BaseFragment fragment;
    private final Message resetMessage;
    private final LoadingDialog loadingDialog;

    RetryClickListener(BaseFragment fragment, LoadingDialog loadingDialog, Message resetMessage) {
        this.fragment = fragment;
        this.loadingDialog = loadingDialog;
        this.resetMessage = resetMessage;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        loadingDialog.show();
        resetMessage.sendToTarget();
    }
}
