/*
 * Drives the scan loop on the main thread. The constructor starts DecodeThread and the preview,
 * then asks for one frame for DecodeHandler and an autofocus; DECODE_FAILED asks for the next
 * frame, DECODE_SUCCEEDED passes the result to the activity, and quitSynchronously stops the
 * camera and the thread. DECODE and QUIT are read by DecodeHandler, not here.
 */
package com.norrenor.scan.decode;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.Result;
import com.norrenor.activity.CaptureActivity;
import com.norrenor.scan.camera.CameraManager;

import java.util.Vector;

/**
 * Runs the scan on the main thread: asks the camera for frames and focus, passes frames to the
 * decode thread, and hands a hit to the activity.
 */
public final class CaptureActivityHandler extends Handler {
	static final int AUTO_FOCUS = 1;
	static final int DECODE = 2;
	static final int DECODE_SUCCEEDED = 3;
	static final int DECODE_FAILED = 4;
	static final int QUIT = 5;
	static final String BARCODE_BITMAP = "barcode_bitmap";

	/**
	 * PREVIEW while frames are requested, SUCCESS after a hit, DONE once quitting.
	 */
	private static final int PREVIEW = 0;
	private static final int SUCCESS = 1;
	private static final int DONE = 2;

	private final CaptureActivity activity;
	private final DecodeThread decodeThread;
	private int state;

	public CaptureActivityHandler(CaptureActivity activity, Vector decodeFormats,
			String characterSet) {
		this.activity = activity;
		decodeThread = new DecodeThread(activity, decodeFormats, characterSet);
		decodeThread.start();
		// restartPreviewAndDecode only acts from SUCCESS, so this lets the first round start.
		state = SUCCESS;
		CameraManager.getInstance().startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case AUTO_FOCUS:
			// Refocusing only while previewing stops the focus loop after a hit or a quit.
			if (state == PREVIEW) {
				CameraManager.getInstance().requestAutoFocus(this, AUTO_FOCUS);
			}
			break;
		case DECODE_SUCCEEDED:
			state = SUCCESS;
			Bitmap barcode = message.getData().getParcelable(BARCODE_BITMAP);
			activity.handleDecode((Result) message.obj, barcode);
			break;
		case DECODE_FAILED:
			// try the next frame
			state = PREVIEW;
			CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), DECODE);
			break;
		}
	}

	public void quitSynchronously() {
		state = DONE;
		// Stopping the preview first keeps new frames away; QUIT ends the decode looper, join
		// waits for it, and results it already posted are then removed.
		CameraManager.getInstance().stopPreview();
		Message.obtain(decodeThread.getHandler(), QUIT).sendToTarget();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
			// go on
		}
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
		removeMessages(AUTO_FOCUS);
	}

	private void restartPreviewAndDecode() {
		if (state == SUCCESS) {
			state = PREVIEW;
			CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), DECODE);
			CameraManager.getInstance().requestAutoFocus(this, AUTO_FOCUS);
			activity.drawViewfinder();
		}
	}
}
