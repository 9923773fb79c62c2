package com.norrenor.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * This caches one community row's views and is kept as that row view's tag.
 */
class CommunityViewHolder {
	public TextView nameView;
	public TextView shopCountView;
	public TextView shopOneView;
	public TextView shopTwoView;
	public TextView shopThreeView;
	public TextView shopFourView;
	public TextView shopMoreView;
	public ImageView imageOne;
	public ImageView imageTwo;
	public ImageView imageThree;
	public ImageView imageFour;
	public ImageView imageMore;

	CommunityViewHolder(CommunityListAdapter adapter) {
	}
}
