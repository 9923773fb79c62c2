/*
 * Plain holder of one goods cell's image and its title and price text views.
 */
package com.norrenor.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class GoodsViewHolder {
	public ImageView image;
	public TextView marketPrice;
	public TextView shopPrice;
	public TextView title;
}
