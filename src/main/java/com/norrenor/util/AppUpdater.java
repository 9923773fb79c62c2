/*
 * Drives an in-app update. showUpdateDialog asks first and opens the progress dialog on confirm,
 * while showDownloadDialog opens the progress dialog at once; both record updateInfo and start a
 * DownloadThread. That thread fills downloadPath and progress and posts codes to handler, which
 * moves the progress bar and finally calls installApk. The cancelled flag is how the dialog
 * buttons stop the download loop.
 */
package com.norrenor.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.norrenor.R;

import java.io.File;
import java.util.HashMap;

public class AppUpdater {

    // 文件保存到SD卡下的download目录
    String downloadPath;

    /**
     * Inflated by the two progress-dialog methods before they call startDownload. UpdateHandler
     * writes progress into it, so it must exist before the first message arrives.
     */
    ProgressBar progressBar;

    // 客户端UI线程
    @SuppressLint("HandlerLeak")
    public Handler handler = new UpdateHandler(this);

    // 进度(100为上限)
    int progress;

    // 是否取消更新(下载)
    boolean cancelled = false;

    Dialog dialog;

    /**
     * Must map "url" and "name" to Strings. The thread downloads from url, and every path to the
     * saved file is downloadPath plus name plus ".apk".
     */
    java.util.Map updateInfo;

    Context context;

    public AppUpdater(Context context) {
        this.context = context;
    }

    public void showProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("");
        LayoutInflater inflater = LayoutInflater.from(context);
        View progressView = inflater.inflate(R.layout.softupdate_progress, null);
        progressBar = (ProgressBar) progressView.findViewById(R.id.update_progress);

        builder.setView(progressView);
        // Unlike showDownloadDialog, this negative button is a SkipUpdateListener, which also
        // drops the stored download id preference.
        builder.setNegativeButton("", new SkipUpdateListener(this));
        // Back cannot close this dialog. Only the negative button or the end of DownloadThread.run
        // dismisses it.
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();

        startDownload();
    }

    public void showUpdateDialog(String version, String details, java.util.Map updateInfoMap) {
        this.updateInfo = updateInfoMap;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(version);
        builder.setMessage(details);
        builder.setPositiveButton("", new ConfirmListener(this));
        builder.setNegativeButton("", new DismissListener(this));
        builder.create().show();
    }

    public void showDownloadDialog(HashMap map) {
        this.updateInfo = map;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("");
        LayoutInflater inflater = LayoutInflater.from(context);
        View progressView = inflater.inflate(R.layout.softupdate_progress, null);
        progressBar = (ProgressBar) progressView.findViewById(R.id.update_progress);
        builder.setView(progressView);
        builder.setNegativeButton("", new CancelListener(this));

        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();

        startDownload();
    }

    public void startDownload() {
        new DownloadThread(this).start();
    }

    public void installApk() {
        // downloadPath is set only by DownloadThread, so this works only after a download has run;
        // for name "shop" the file is shopdata/download/shop.apk on external storage. The exists
        // check skips the launch when the file was deleted after a failure.
        File apkFile = new File(downloadPath, (((String) updateInfo.get("name"))).concat(".apk"));
        if (apkFile.exists()) {
            Intent intent = new Intent();
            // Starting an activity from a context that may not be an Activity requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }
}
