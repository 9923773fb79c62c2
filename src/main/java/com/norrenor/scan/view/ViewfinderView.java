/*
 * Paints the overlay above the preview from CameraManager's framing rectangle. While scanning,
 * onDraw reschedules itself every 100 ms, stepping the laser's alpha and drawing the points the
 * decode thread added since the last draw; once drawResultBitmap sets a bitmap, it is painted into
 * the box and rescheduling stops until drawViewfinder clears it.
 */
package com.norrenor.scan.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.norrenor.R;
import com.norrenor.scan.camera.CameraManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawn over the camera preview: darkens all but the scan box, frames the box and runs a
 * blinking laser line through it, marks the points the reader finds, and after a hit shows the
 * scanned picture in the box.
 */
public final class ViewfinderView extends View {
	/**
	 * Eight steps at one per 100 ms redraw: a full laser pulse takes 0.8 s.
	 */
	private static final int[] LASER_ALPHA = { 0, 64, 128, 192, 255, 192, 128, 64 };
	private static final long ANIMATION_DELAY = 100L;

	private final Paint paint = new Paint();
	private final int maskColor;
	private final int resultColor;
	private final int frameColor;
	private final int laserColor;
	private final int resultPointColor;
	private Bitmap resultBitmap;
	private int laserIndex;
	/**
	 * Filled by the decode thread and swapped by onDraw, both under this object's lock.
	 */
	private List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources resources = getResources();
		maskColor = resources.getColor(R.color.viewfinder_mask);
		resultColor = resources.getColor(R.color.viewfinder_result);
		frameColor = resources.getColor(R.color.viewfinder_frame);
		laserColor = resources.getColor(R.color.viewfinder_laser);
		resultPointColor = resources.getColor(R.color.viewfinder_result_point);
	}

	@Override
	public void onDraw(Canvas canvas) {
		Rect frame = CameraManager.getInstance().getFramingRect();
		// With no box nothing is drawn and no redraw is scheduled.
		if (frame == null) {
			return;
		}
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		paint.setColor(resultBitmap != null ? resultColor : maskColor);
		// Bands above and below the box span the full width; strips fill its left and right.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		if (resultBitmap != null) {
			// The paint still holds the result color's alpha; the bitmap is drawn opaque.
			paint.setAlpha(255);
			canvas.drawBitmap(resultBitmap, null, frame, paint);
			return;
		}

		paint.setColor(frameColor);
		canvas.drawRect(frame.left, frame.top, frame.right, frame.top + 2, paint);
		canvas.drawRect(frame.left, frame.top, frame.left + 2, frame.bottom, paint);
		canvas.drawRect(frame.right - 2, frame.top, frame.right, frame.bottom, paint);
		canvas.drawRect(frame.left, frame.bottom - 2, frame.right, frame.bottom, paint);

		paint.setColor(laserColor);
		paint.setAlpha(LASER_ALPHA[laserIndex]);
		laserIndex = (laserIndex + 1) % LASER_ALPHA.length;
		// Three pixels tall around the middle: a box from top 100 with height 300 gives middle 250
		// and rows 249 to 251.
		int middle = frame.height() / 2 + frame.top;
		canvas.drawRect(frame.left + 2, middle - 1, frame.right - 2, middle + 2, paint);

		List<ResultPoint> points;
		synchronized (this) {
			// Swapping in a new list keeps the lock short and shows each point in one draw only.
			points = possibleResultPoints;
			possibleResultPoints = new ArrayList<ResultPoint>();
		}
		// points are in the pixels of the scanned part of the frame, which is about the box's size
		paint.setAlpha(255);
		paint.setColor(resultPointColor);
		for (ResultPoint point : points) {
			canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 6.0f, paint);
		}

		// Only the box is invalidated; the mask outside it is not repainted by the animation.
		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
	}

	public void drawViewfinder() {
		resultBitmap = null;
		invalidate();
	}

	/** Shows the scanned picture in the box; null clears it. */
	public void drawResultBitmap(Bitmap barcode) {
		resultBitmap = barcode;
		invalidate();
	}

	public synchronized void addPossibleResultPoint(ResultPoint point) {
		possibleResultPoints.add(point);
	}
}
