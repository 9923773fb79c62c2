package com.norrenor.alipay;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.view.KeyEvent;

/**
 * 对话框取消时向界面发送返回键
 */
class PayCancelListener implements OnCancelListener {
    Activity activity;

    PayCancelListener(Activity activity) {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog acts like pressing Back, and the key event passed is null.
        this.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
    }
}
