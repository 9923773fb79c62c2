/*
 * Runnable that reloads the page currently in the host's web view.
 */
package com.norrenor.fragment;

class WebReloadTask implements Runnable {
    final SliderWebFragment host;

    WebReloadTask(SliderWebFragment host) {
        this.host = host;
    }

    public void run() {
        this.host.webView.reload();
    }
}
