package com.norrenor.adapter;

import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import java.util.List;

/**
 * Each view in the list is one page, and a page's view also serves as its key object.
 */
public class ViewListPagerAdapter extends PagerAdapter {
	private List views = null;

	public ViewListPagerAdapter(List list) {

		views = list;
	}

	// number of pages
	@Override
	public int getCount() {
		// The list must be non-null; its size is the page count.
		return views.size();
	}

	// whether the page view belongs to the given object
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Keys are the views themselves, so this is an identity comparison.
		return view == object;
	}

	// removes the page view from the pager
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) views.get(position));
	}

	@Override
	public void finishUpdate(View view) {
	}

	// adds the page view to the pager and returns it
	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView((View) views.get(position), 0);
		return views.get(position);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {

		return null;
	}

	@Override
	public void startUpdate(View view) {
	}

}
