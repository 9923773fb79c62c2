/*
 * Process-wide state is kept in public static fields that other classes read and write directly,
 * with no locking. UserInfoTask sets sessionExpired, DeviceUtil fills the screen size and
 * CookieHelper reads cookieUrl.
 */
package com.norrenor.util;

import java.util.ArrayList;

public class AppState {
    public static int requestType;

    // 屏幕高度与宽度
    public static int screenHeight = 0;
    public static int screenWidth = 0;
    public static String appVersion = "";

    public static boolean firstRun = true;
    public static boolean notifyEnabled = true;
    public static boolean autoLogin = true;
    public static String cookieUrl = "";
    public static String sessionId = "";
    public static String homeUrl = "http://www.webshop.example/wap2/";
    public static boolean loadHomeUrl = false;
    public static ArrayList pendingRequests = new ArrayList();

    public static boolean debugMode = false;

    public static boolean sessionExpired = false;
    public static boolean networkError = false;
    public static boolean isUpdating = false;
}
