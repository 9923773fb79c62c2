// Stand-in for the Umeng analytics SDK (not served by any registry): it keeps the calls the app
// makes and does nothing, so no usage data is collected or sent.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
