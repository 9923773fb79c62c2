package com.norrenor.scan.camera;

import android.hardware.Camera;
import android.os.Handler;

/** Reports a finished focus to the handler after a pause, so that focusing repeats. */
final class AutoFocusCallback implements Camera.AutoFocusCallback {
	private static final long AUTOFOCUS_INTERVAL_MS = 1500L;
	private Handler handler;
	private int what;

	void setHandler(Handler handler, int what) {
		this.handler = handler;
		this.what = what;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (handler != null) {
			handler.sendMessageDelayed(handler.obtainMessage(what, success), AUTOFOCUS_INTERVAL_MS);
			handler = null;
		}
	}
}
