/*
 * Key listener that makes the back key step back through the host's web view history instead of
 * leaving the screen.
 */
package com.norrenor.fragment;

import android.view.KeyEvent;
import android.view.View;

class WebBackKeyListener implements View.OnKeyListener {
    final SliderWebFragment host;

    WebBackKeyListener(SliderWebFragment host) {
        this.host = host;
    }

    /**
     * Consumes only a back key-down while the web view has history. Key-up events, other keys, and
     * back with no history return false, leaving the event to default handling.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean flag = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {

                if (this.host.webView.canGoBack()) {
                    if (this.host.webView.canGoBack())
                        this.host.webView.goBack();
                    else
                        this.host.activity.onBackPressed();
                    flag = true;
                }
            }
        }

        return flag;
    }
}
