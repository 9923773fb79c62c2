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
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                // 保存到SD卡下的download目录,不存在则新建
                String rootPath = Environment.getExternalStorageDirectory() + File.separator + "shopdata" + File.separator;
                owner.downloadPath = rootPath + "download";

                URL url = new URL((String) owner.updateInfo.get("url"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                int fileSize = connection.getContentLength();
                InputStream is = connection.getInputStream();

                // 保存文件到SD卡
                File file = new File(owner.downloadPath);
                if (!file.exists()) file.mkdirs();
                file = new File(owner.downloadPath, (((String) owner.updateInfo.get("name"))).concat(".apk"));
                FileOutputStream output = new FileOutputStream(file);

                int count = 0;
                byte[] buffer = new byte[1024];

                while (true) {
                    int numread = is.read(buffer);
                    count += numread;

                    owner.progress = (int) (((float) count / fileSize) * 100);

                    owner.handler.sendEmptyMessage(1);// 通知主线程更新
                    if (numread <= 0) {
                        owner.handler.sendEmptyMessage(2);// 下载完成，启动安装
                        break;
                    } else output.write(buffer, 0, numread);

                    if (owner.cancelled) {
                        break;
                    }
                }

                output.close();
                is.close();

            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (owner.dialog != null && owner.dialog.isShowing()) {
            owner.dialog.dismiss();// 关闭进度对话框
        }

    }
}
