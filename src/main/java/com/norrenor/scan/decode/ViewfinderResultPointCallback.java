/*
 * Passes each candidate point the reader reports, on the decode thread, to ViewfinderView, whose
 * addPossibleResultPoint is synchronized for this cross-thread use.
 */
package com.norrenor.scan.decode;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.norrenor.scan.view.ViewfinderView;

/** Shows the points the reader finds on the viewfinder. */
final class ViewfinderResultPointCallback implements ResultPointCallback {
	private final ViewfinderView viewfinderView;

	ViewfinderResultPointCallback(ViewfinderView viewfinderView) {
		this.viewfinderView = viewfinderView;
	}

	public void foundPossibleResultPoint(ResultPoint point) {
		viewfinderView.addPossibleResultPoint(point);
	}
}
