/*
 * A cancel listener that holds an activity. When its dialog is cancelled, it calls that activity's
 * onBackPressed, so whatever the activity does on Back also runs.
 */
package com.norrenor.alipay;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

/**
 * 对话框取消时向界面发送返回键
 */
class PayCancelListener implements OnCancelListener {
    Activity activity;

    PayCancelListener(Activity activity) {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog acts like pressing Back.
        this.activity.onBackPressed();
    }
}
