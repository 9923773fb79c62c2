/*
 * Turns a lift of the finger on the banner into a page change, wrapping at both ends, by sending
 * the target index as the message what to the fragment's uiHandler. A lift within a 5-pixel slop
 * opens the current advertisement instead.
 */
package com.norrenor.fragment;

import android.view.MotionEvent;
import android.view.View;

class BannerTouchListener implements View.OnTouchListener {
	final HomePageFragment fragment;
	float downX;
	float touchSlop;

	BannerTouchListener(HomePageFragment fragment) {
		this.fragment = fragment;
		downX = 0.0F;
		touchSlop = 5.0F;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		float upX;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			fragment.bannerPager.requestDisallowInterceptTouchEvent(true);
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			upX = event.getX();
			// Positive when the finger moved left: down at 200 and up at 150 gives 50, which steps
			// forward one page.
			float distance = downX - upX;
			int index = fragment.bannerPager.getCurrentItem();
			int count = fragment.bannerPager.getAdapter().getCount();
			// a lift within the slop counts as a tap on the current banner; a cancel there (the
			// parent took the gesture) opens nothing
			if (distance < touchSlop && distance > -touchSlop) {
				fragment.bannerPager.requestDisallowInterceptTouchEvent(false);
				if (event.getAction() == MotionEvent.ACTION_UP) {
					fragment.openAdvertise(index);
				}
				break;
			}
			// The finger moved right, so step back one page, wrapping from the first page to the
			// last (index 0 with 5 pages becomes 4).
			if (distance < 0.0F) {
				if (index > 0) {
					index--;
				} else {
					fragment.bannerPager.requestDisallowInterceptTouchEvent(false);
					index = count - 1;
				}
				fragment.uiHandler.sendEmptyMessage(index);
			} else if (distance > 0.0F) {
				fragment.bannerPager.requestDisallowInterceptTouchEvent(false);
				if (index < count - 1) {
					index++;
				} else {
					fragment.bannerPager.requestDisallowInterceptTouchEvent(false);
					index = 0;
				}
				fragment.uiHandler.sendEmptyMessage(index);
			} else {
				fragment.bannerPager.requestDisallowInterceptTouchEvent(true);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			fragment.bannerPager.requestDisallowInterceptTouchEvent(false);
			break;

		default:
			break;
		}
		// Returning true consumes every event, so the pager's own touch handling never sees them.
		return true;
	}
}
