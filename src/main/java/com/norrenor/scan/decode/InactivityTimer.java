/*
 * Keeps one delayed finish of the activity pending on the main looper; onActivity restarts the
 * countdown and shutdown cancels it.
 */
package com.norrenor.scan.decode;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** Finishes the scanner after five minutes without a scan. */
public final class InactivityTimer {
	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finishTask;

	public InactivityTimer(Activity activity) {
		finishTask = new FinishTask(activity);
		onActivity();
	}

	public void onActivity() {
		// Removing first keeps a single pending finish, so each call pushes the deadline out
		// instead of adding another.
		handler.removeCallbacks(finishTask);
		handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
	}

	public void shutdown() {
		handler.removeCallbacks(finishTask);
	}
}
