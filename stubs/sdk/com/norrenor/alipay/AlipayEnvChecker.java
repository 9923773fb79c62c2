/*
 * Billing stand-in for the check that the Alipay secure-pay service is installed (the payment
 * service is not rebuilt). The stand-in service (PayTask) counts as present; it answers unpaid.
 */
package com.norrenor.alipay;

import android.app.Activity;

public class AlipayEnvChecker {

	public AlipayEnvChecker(Activity activity) {
	}

	/** True when the pay service can take a payment. */
	public boolean checkService() {
		return true;
	}
}
