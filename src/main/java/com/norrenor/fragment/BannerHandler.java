/*
 * Moves the fragment's banner pager to the page index carried in a message's what field, skipping
 * null messages or a missing pager.
 */
package com.norrenor.fragment;

import android.os.Handler;
import android.os.Message;

class BannerHandler extends Handler {

	final HomePageFragment fragment;

	BannerHandler(HomePageFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void handleMessage(Message msg) {
		if (null != msg && null != fragment.bannerPager) {
			fragment.bannerPager.setCurrentItem(msg.what);
		}
		super.handleMessage(msg);
	}
}
