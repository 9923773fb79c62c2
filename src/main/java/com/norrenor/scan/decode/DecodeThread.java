/*
 * Builds the reader hints on the creating thread, then run prepares a looper and a DecodeHandler
 * for decoding. The latch makes getHandler block until run has made the handler, so the main
 * thread can post frames right after start.
 */
package com.norrenor.scan.decode;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.norrenor.activity.CaptureActivity;
import com.norrenor.util.ApiUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/** The thread that decodes preview frames, off the main thread. */
final class DecodeThread extends Thread {
	private final CaptureActivity activity;
	private final Hashtable hints = new Hashtable();
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	private Handler handler;

	DecodeThread(CaptureActivity activity, Vector decodeFormats, String characterSet) {
		this.activity = activity;
		if (decodeFormats == null || decodeFormats.isEmpty()) {
			// the formats the app tells apart (1D and QR)
			decodeFormats = new Vector();
			for (Iterator it = ApiUtils.barcodeTypes.keySet().iterator(); it.hasNext();) {
				// Each key must name a BarcodeFormat constant exactly, or valueOf throws.
				decodeFormats.add(BarcodeFormat.valueOf((String) it.next()));
			}
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		// Hashtable rejects null values, so the character set goes in only when given.
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		// The reader calls this on the decode thread with candidate points for the viewfinder.
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK,
				new ViewfinderResultPointCallback(activity.getViewfinderView()));
	}

	Handler getHandler() {
		try {
			handlerInitLatch.await();
		} catch (InterruptedException e) {
			// go on
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new DecodeHandler(activity, hints);
		handlerInitLatch.countDown();
		Looper.loop();
	}
}
