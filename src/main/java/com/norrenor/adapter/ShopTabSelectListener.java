package com.norrenor.adapter;

import android.widget.RadioGroup;

/**
 * This is a concrete base with an empty callback, so a subclass overrides only what it needs.
 */
public class ShopTabSelectListener {
	public void onTabSelected(RadioGroup group,int checkedId,int position){}
}
