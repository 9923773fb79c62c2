/*
 * Billing stand-in for the Alipay secure-pay service call (the payment service is not rebuilt).
 * It answers unpaid: every payment comes back with a status that is not 9000 and no signed result.
 * Only a test's own call to answerNextPayWith may make it answer otherwise.
 */
package com.norrenor.alipay;

import android.app.Activity;
import android.os.Handler;

public class PayTask {
	static final String UNPAID = "resultStatus={6001};memo={not paid};result={}";

	private static String nextAnswer;

	/** For tests only: the result string the next payment answers with. */
	public static void answerNextPayWith(String result) {
		nextAnswer = result;
	}

	/**
	 * Starts a payment of payInfo. The answer reaches callback as message what with the result
	 * string in obj, after this call has returned.
	 */
	public boolean pay(String payInfo, Handler callback, int what, Activity activity) {
		String answer = nextAnswer != null ? nextAnswer : UNPAID;
		nextAnswer = null;
		callback.sendMessage(callback.obtainMessage(what, answer));
		return true;
	}
}
