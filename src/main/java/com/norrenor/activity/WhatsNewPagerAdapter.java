/*
 * Pager adapter over a fixed list of page views that are built in advance. A position's view is
 * added to the pager when the page is instantiated and removed when it is destroyed. The view
 * itself serves as the page key.
 */
package com.norrenor.activity;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

class WhatsNewPagerAdapter extends PagerAdapter{

	final WhatsNew activity;

	private final ArrayList pages;

	WhatsNewPagerAdapter(WhatsNew activity, ArrayList pages){
		this.activity=activity;
		this.pages=pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Object instantiateItem(View container, int position) {

		((ViewPager)container).addView((View)pages.get(position));

		return pages.get(position);
	}

	@Override
	public void destroyItem(View container, int position, Object obj) {
		((ViewPager)container).removeView((View)pages.get(position));
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// The identity check holds because instantiateItem returns the same view object it added.
		return view==obj;
	}

}
