package com.norrenor.fragment;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/**
 * Download links in the shop's pages (e.g. the supplier app on its download page) are handed to
 * the system, which opens a browser or downloader for the URL.
 */
class WebDownloadListener implements DownloadListener {
    final SliderWebFragment host;

    WebDownloadListener(SliderWebFragment host) {
        this.host = host;
    }

    public void onDownloadStart(String url, String userAgent, String contentDisposition,
            String mimetype, long contentLength) {
        this.host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
