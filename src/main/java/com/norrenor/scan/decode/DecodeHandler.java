/*
 * Runs on the decode thread's looper: DECODE brings frame bytes with width in arg1 and height in
 * arg2, decode rotates and reads them with one reused MultiFormatReader, and the answer goes to
 * the activity's capture handler as DECODE_SUCCEEDED with a grey bitmap of the scanned area, or as
 * DECODE_FAILED. QUIT ends the looper and so DecodeThread.run.
 */
package com.norrenor.scan.decode;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.norrenor.activity.CaptureActivity;
import com.norrenor.scan.camera.CameraManager;
import com.norrenor.scan.camera.PlanarYUVLuminanceSource;

import java.util.Hashtable;

/** Decodes one preview frame on the decode thread and reports hit or miss. */
final class DecodeHandler extends Handler {
	private final CaptureActivity activity;
	private final MultiFormatReader multiFormatReader = new MultiFormatReader();

	DecodeHandler(CaptureActivity activity, Hashtable hints) {
		this.activity = activity;
		multiFormatReader.setHints(hints);
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case CaptureActivityHandler.DECODE:
			decode((byte[]) message.obj, message.arg1, message.arg2);
			break;
		case CaptureActivityHandler.QUIT:
			Looper.myLooper().quit();
			break;
		}
	}

	/** Turns the landscape camera frame upright, then decodes the part under the scan box. */
	private void decode(byte[] data, int width, int height) {
		byte[] upright = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Only the first width*height bytes, the luminance plane, are read. Source (x, y)
				// lands in row x, column height-1-y: with width 4 and height 3, pixel (0, 0) goes
				// to index 2, the end of the first row.
				upright[x * height + height - 1 - y] = data[y * width + x];
			}
		}
		PlanarYUVLuminanceSource source = CameraManager.getInstance()
				.buildLuminanceSource(upright, height, width);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		Result rawResult = null;
		try {
			rawResult = multiFormatReader.decodeWithState(bitmap);
		} catch (ReaderException re) {
			// no code in this frame
		} finally {
			// Clears the reader's per-frame state after a hit or a miss.
			multiFormatReader.reset();
		}
		Handler captureHandler = activity.getCaptureHandler();
		if (captureHandler == null) {
			return;
		}
		if (rawResult != null) {
			Message message = Message.obtain(captureHandler,
					CaptureActivityHandler.DECODE_SUCCEEDED, rawResult);
			Bundle bundle = new Bundle();
			bundle.putParcelable(CaptureActivityHandler.BARCODE_BITMAP,
					source.renderCroppedGreyscaleBitmap());
			message.setData(bundle);
			message.sendToTarget();
		} else {
			Message.obtain(captureHandler, CaptureActivityHandler.DECODE_FAILED).sendToTarget();
		}
	}
}
