/*
 * Downloads the update package named by the owner's updateInfo into shopdata/download on external
 * storage and reports to the owner's handler. It sends code 1 after every read, 2 at end of stream
 * and 3 on an IOException. Progress, downloadPath and the cancelled flag are shared with
 * AppUpdater and its listeners through the owner's fields. Whatever the outcome, the progress
 * dialog is closed when run ends.
 */
package com.norrenor.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadThread extends Thread {
    final AppUpdater owner;

    public DownloadThread(AppUpdater owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        InputStream is = null;
        FileOutputStream output = null;
        try {
            // When storage is not mounted, nothing is downloaded and no code is sent; only the
            // dialog is closed.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                // 保存到SD卡下的download目录,不存在则新建
                String rootPath = Environment.getExternalStorageDirectory() + File.separator + "shopdata" + File.separator;
                // Set here and read later by installApk and UpdateHandler.
                owner.downloadPath = rootPath + "download";

                URL url = new URL((String) owner.updateInfo.get("url"));
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // getContentLength returns -1 when the length is unknown, and in that case
                // progress stays 0.
                int fileSize = connection.getContentLength();
                is = connection.getInputStream();

                // 保存文件到SD卡
                File file = new File(owner.downloadPath);
                if (!file.exists()) file.mkdirs();
                file = new File(owner.downloadPath, (((String) owner.updateInfo.get("name"))).concat(".apk"));
                output = new FileOutputStream(file);

                int count = 0;
                byte[] buffer = new byte[1024];

                while (true) {
                    int numread = is.read(buffer);
                    if (numread > 0) count += numread;

                    // Dividing as floats first means 512000 of 1024000 bytes gives 50 rather than
                    // integer 0.
                    owner.progress = fileSize > 0 ? (int) (((float) count / fileSize) * 100) : 0;

                    // Sent before the end check, so the final read returning -1 also produces a
                    // progress update.
                    owner.handler.sendEmptyMessage(1);// 通知主线程更新
                    if (numread <= 0) {
                        owner.handler.sendEmptyMessage(2);// 下载完成，启动安装
                        break;
                    } else output.write(buffer, 0, numread);

                    // Checked only after a chunk is written. A cancelled download stops with
                    // neither code 2 nor code 3, leaving the partial file in place.
                    if (owner.cancelled) {
                        break;
                    }
                }

            }

        } catch (MalformedURLException e) {
            // A malformed url is only logged, and no code is sent.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // Code 3 makes UpdateHandler delete the partial file and show a failure toast.
            owner.handler.sendEmptyMessage(3);// 下载失败, 通知主线程提示并删除残缺文件
        } finally {
            try {
                if (output != null) output.close();
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null) connection.disconnect();
        }
        if (owner.dialog != null && owner.dialog.isShowing()) {
            owner.dialog.dismiss();// 关闭进度对话框
        }

    }
}
