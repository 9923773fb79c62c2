/*
 * Wraps the WebView cookie store for the session cookie. The constructor creates the
 * CookieSyncManager instance that the other methods fetch with getInstance, so an object must be
 * built before they run. Reads use AppState.cookieUrl, while writes take the domain as an
 * argument.
 */
package com.norrenor.util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class CookieHelper {
    private CookieManager cookieManager;

    public CookieHelper(Context context) {
        // Sync Android & WebView's cookie
        CookieSyncManager.createInstance(context);
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
    }

    public String getSessionCookie() {
        String sessionCookie = null;
        // Flushes pending cookie changes before reading. null is returned when the store holds no
        // cookies at all.
        CookieSyncManager.getInstance().sync();
        if (hasCookies()) {
            sessionCookie = cookieManager.getCookie(AppState.cookieUrl);
        }
        return sessionCookie;
    }

    /**
     * 接手一个有效的cookie和相应的domain.
     * 
     * @param domain
     *            cookie的源服务器地址
     * @param cookie
     *            从源接手的cookie 要存入 WebView 以及Android中
     */
    public void setSessionCookie(String domain, String cookie) {
        // The value is wrapped as a user_sessionid cookie, so "abc" becomes user_sessionid=abc for
        // that domain, and is then synced.
        cookieManager.setCookie(domain, "user_sessionid=" + cookie);
        CookieSyncManager.getInstance().sync();
    }

    public void clearSession() {
        // Nothing is removed or synced when the store is already empty.
        if (hasCookies()) {
            cookieManager.removeSessionCookie();
            cookieManager.removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }
    }

    public boolean hasCookies() {
        return cookieManager.hasCookies();
    }
}
