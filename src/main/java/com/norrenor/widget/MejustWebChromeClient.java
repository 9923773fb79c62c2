package com.norrenor.widget;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

/**
 * Chrome client of the shop's WebView: the pages may ask for the position (geolocation is
 * enabled in the web shell), and the app grants it without keeping the answer.
 */
public class MejustWebChromeClient extends WebChromeClient {

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
            GeolocationPermissions.Callback callback) {
        callback.invoke(origin, true, false);
    }
}
