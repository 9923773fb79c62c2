/*
 * Keeps the four page indicators of the WhatsNew pager in step with the selected page. The
 * selected page's indicator gets page_now, and its neighbours get page. Only onPageSelected does
 * any work; the two scroll callbacks are empty.
 */
package com.norrenor.activity;

import android.support.v4.view.ViewPager;

import com.norrenor.R;

public class PageChangeListener implements ViewPager.OnPageChangeListener{

	final WhatsNew activity;

	public PageChangeListener(WhatsNew activity){
		this.activity=activity;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Each case resets only the indicators next to the selected one. Example: moving from page
		// 1 to page 2 sets indicator 2 to page_now and indicators 1 and 3 to page, and leaves
		// indicator 0 as page 1 had set it. A position outside 0–3 changes nothing.
		switch(position){
		case 0:
			activity.pageIndicator0.setImageDrawable(activity.getResources().
					getDrawable(R.drawable.page_now));
			activity.pageIndicator1.setImageDrawable(activity.getResources().
					getDrawable(R.drawable.page));
			break;
		case 1:
			activity.pageIndicator1.setImageDrawable(activity.getResources().
					getDrawable(R.drawable.page_now));
			activity.pageIndicator0.setImageDrawable(activity.getResources().
					getDrawable(R.drawable.page));
			activity.pageIndicator2.setImageDrawable(activity.getResources().
					getDrawable(R.drawable.page));
			break;
		case 2:
			activity.pageIndicator2.setImageDrawable(activity.getResources().
					getDrawable(R.drawable.page_now));
			activity.pageIndicator1.setImageDrawable(activity.getResources().
					getDrawable(R.drawable.page));
			activity.pageIndicator3.setImageDrawable(activity.getResources().
					getDrawable(R.drawable.page));
			break;
		case 3:
			activity.pageIndicator3.setImageDrawable(activity.getResources().
					getDrawable(R.drawable.page_now));
			activity.pageIndicator2.setImageDrawable(activity.getResources().
					getDrawable(R.drawable.page));

			break;
		}

	}

}
