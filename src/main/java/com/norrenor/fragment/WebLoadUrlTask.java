/*
 * Runnable that loads the host's pendingUrl into its web view, reading the field when it runs
 * rather than when it is created.
 */
package com.norrenor.fragment;

class WebLoadUrlTask implements Runnable {
    final SliderWebFragment host;

    WebLoadUrlTask(SliderWebFragment host) {
        this.host = host;
    }

    public void run() {
        this.host.webView.loadUrl(this.host.pendingUrl);
    }
}
