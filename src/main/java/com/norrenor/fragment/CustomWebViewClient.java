/*
 * Web view client for the host fragment. It shows the loading dialog when a page starts. When the
 * page finishes, it hides that dialog and the pay progress, restores the session if no user config
 * is loaded, copies the page title into the title bar, and for order pages parses the order query
 * and fires a host request.
 */
package com.norrenor.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;

class CustomWebViewClient extends WebViewClient {
    CustomWebViewClient(SliderWebFragment host) {
        this.host = host;
    }

    final SliderWebFragment host;

    public void onPageFinished(WebView view, String url) {
        if ((this.host.loadingDialog != null)
                && (this.host.loadingDialog.isShowing())) {
            this.host.loadingDialog.dismiss();
        }

        if (this.host.app.userConfig == null) {
            this.host.restoreSession();
        }

        if (this.host.payHelper != null) {
            this.host.payHelper.hideProgress();
        }

        this.host.titleView.setText(this.host.webView.getTitle());

        //从订单页URL中解析订单ID和订单类型
        if (this.host.webView != null && this.host.webView.getUrl() != null && this.host.webView.getUrl().contains("appowj=1")) {
            try {
                // Example: for a URL ending "?appowj=1&id=42&order_type=3", orderId becomes "42",
                // mealOrderId becomes "3", and request 9 is sent. The "appowj=2" branch does the
                // same but sends request 10. A missing id sets orderId to null, while a missing
                // order_type keeps the previous mealOrderId. A malformed URL skips the request.
                URL url1 = new URL(this.host.webView.getUrl());

                Uri GetQuery = Uri.parse(url1.toString());

                host.orderId = GetQuery.getQueryParameter("id");

                if (GetQuery.getQueryParameter("order_type") != null) {
                    host.mealOrderId = GetQuery.getQueryParameter("order_type");
                }

                this.host.sendRequest(9);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else if (this.host.webView != null && this.host.webView.getUrl() != null && this.host.webView.getUrl().contains("appowj=2")) {
            try {
                URL url2 = new URL(this.host.webView.getUrl());
                Uri getQuery = Uri.parse(url2.toString());
                host.orderId = getQuery.getQueryParameter("id");

                if (getQuery.getQueryParameter("order_type") != null) {
                    host.mealOrderId = getQuery.getQueryParameter("order_type");
                }
                host.sendRequest(10);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        super.onPageFinished(view, url);
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if ((host.loadingDialog != null)
                && (!host.loadingDialog.isShowing())) {
            host.loadingDialog.show();
        }
        super.onPageStarted(view, url, favicon);
    }

    /**
     * Always returns true, so the web view never navigates on its own. "tel:" opens the dialer
     * without placing the call, http and https load in this same view, and any other scheme is
     * dropped.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            this.host.startActivity(intent);
        } else if ((url.startsWith("http:")) || (url.startsWith("https:"))) {
            view.loadUrl(url);
        }
        return true;
    }
}
