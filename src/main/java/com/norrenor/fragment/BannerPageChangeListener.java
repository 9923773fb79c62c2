/*
 * Reacts to the banner pager settling on a page. It records the index in the fragment's shared
 * bannerIndex and marks the matching indicator dot as focused and the others as blurred. At either
 * end of the list it also loads the image of the page at the opposite end.
 */
package com.norrenor.fragment;

import android.support.v4.view.ViewPager;

import com.norrenor.R;

final class BannerPageChangeListener implements ViewPager.OnPageChangeListener {
	final HomePageFragment fragment;

	BannerPageChangeListener(HomePageFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onPageSelected(int position) {
		fragment.bannerIndex.getAndSet(position);

		// The focused dot is set again on every pass and only the other dots are blurred, so
		// position must be below indicatorViews.length.
		for (int i = 0; i < fragment.indicatorViews.length; i++) {
			fragment.indicatorViews[position]
					.setImageResource(R.drawable.banner_dian_focus);
			if (position != i) {
				fragment.indicatorViews[i]
						.setImageResource(R.drawable.banner_dian_blur);
			}
		}

		// preload the image of the page on the other end of the loop
		if (fragment.app.mejustConfig != null
				&& fragment.app.mejustConfig.advertiseArray != null
				&& fragment.app.mejustConfig.advertiseArray.size() > 0) {
			// Example with 4 banners: selecting page 0 loads advertiseArray[3] into view 3, and
			// selecting page 3 loads advertiseArray[0] into view 0.
			if (position == 0) {
				fragment.imageLoader.displayImage(fragment.app.mejustConfig.advertiseArray
						.get(fragment.bannerViews.size() - 1).image_url,
						fragment.bannerViews.get(fragment.bannerViews.size() - 1));
			} else if (position == fragment.bannerViews.size() - 1) {
				fragment.imageLoader.displayImage(fragment.app.mejustConfig.advertiseArray
						.get(0).image_url, fragment.bannerViews.get(0));
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
