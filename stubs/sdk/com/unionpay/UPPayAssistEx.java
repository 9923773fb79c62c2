/*
 * Billing stand-in for the UnionPay plugin-assist library (the payment plugin is not rebuilt).
 * It answers unpaid: the pay plugin counts as not installed, so startPay returns -1 and nothing
 * is paid. Only a test's own call to setPluginInstalled may make it answer otherwise; then it
 * opens the plugin's pay screen for a result, which comes back to the activity with the extra
 * "pay_result" (success, fail or cancel).
 */
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {
	public static final String PAY_ACTION = "com.unionpay.uppay.PAY";
	public static final int PAY_REQUEST_CODE = 10;

	private static boolean pluginInstalled;

	/** For tests only. */
	public static void setPluginInstalled(boolean installed) {
		pluginInstalled = installed;
	}

	/**
	 * Pays the transaction tn in mode ("00" production, "01" test).
	 * 
	 * @return 0 when the pay screen was opened, -1 when the plugin is not installed
	 */
	public static int startPay(Activity activity, String spId, String sysProvider, String tn,
			String mode) {
		if (!pluginInstalled) {
			return -1;
		}
		Intent intent = new Intent(PAY_ACTION);
		intent.putExtra("tn", tn);
		intent.putExtra("mode", mode);
		activity.startActivityForResult(intent, PAY_REQUEST_CODE);
		return 0;
	}
}
