// Stand-in for the JPush push-notification SDK (not served by any registry): it keeps the calls
// the app makes and does nothing, so no push messages arrive.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
