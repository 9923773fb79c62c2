/*
 * Forwards one preview frame per request: setHandler arms it with a handler and message code, and
 * onPreviewFrame sends the frame bytes with the manager's resolution as arg1 and arg2, then
 * disarms.
 */
package com.norrenor.scan.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;

/** Passes one preview frame to the handler that asked for it. */
final class PreviewCallback implements Camera.PreviewCallback {
	private final CameraManager manager;
	private Handler handler;
	private int what;

	PreviewCallback(CameraManager manager) {
		this.manager = manager;
	}

	void setHandler(Handler handler, int what) {
		this.handler = handler;
		this.what = what;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Point size = manager.getCameraResolution();
		if (handler != null) {
			handler.obtainMessage(what, size.x, size.y, data).sendToTarget();
			// Clearing the handler drops later frames until setHandler is called again.
			handler = null;
		}
	}
}
