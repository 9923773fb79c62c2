/*
 * Wraps Activity.finish in a Runnable so InactivityTimer can post and cancel it on a handler.
 */
package com.norrenor.scan.decode;

import android.app.Activity;

/** Closes the activity. */
final class FinishTask implements Runnable {
	private final Activity activity;

	FinishTask(Activity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.finish();
	}
}
