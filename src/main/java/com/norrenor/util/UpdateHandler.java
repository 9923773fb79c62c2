package com.norrenor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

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
            Context ctx = owner.context;
            SharedPreferences.Editor prefEditor = ctx.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit();
            prefEditor.remove("remember");
            prefEditor.remove("");
            prefEditor.commit();
            owner.installApk();
            break;
        default:
            break;
        }
    }
}
