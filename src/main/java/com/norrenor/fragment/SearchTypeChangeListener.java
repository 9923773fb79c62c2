/*
 * Switches the home search between goods, shops and communities when a tab is selected. It sets
 * the fragment's categoryType to the tab position and updates the search hint and the view-more
 * label to match.
 */
package com.norrenor.fragment;

import android.widget.RadioGroup;
import android.widget.TextView;

import com.norrenor.R;
import com.norrenor.adapter.HomeTabSelectListener;

class SearchTypeChangeListener extends HomeTabSelectListener {
	final HomePageFragment fragment;

	SearchTypeChangeListener(HomePageFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onTabSelected(RadioGroup radioGroup, int radioButtonId, int position) {
		TextView viewAllTextView = (TextView) fragment.homeView.findViewById(R.id.text_view_home_check_more);
		// Positions outside 0 to 2 leave categoryType and both texts unchanged; position 1, for
		// example, sets categoryType 1 with the shop hint and the shop label.
		switch (position) {
		case 0:
			fragment.categoryType = 0;
			fragment.searchEdit.setHint(fragment.activity.getResources().getString(R.string.home_input_goods_name));
			viewAllTextView.setText(fragment.activity.getResources().getString(R.string.home_check_more_goods));
			break;

		case 1:
			fragment.categoryType = 1;
			fragment.searchEdit.setHint(fragment.activity.getResources().getString(R.string.home_input_shop_name));
			viewAllTextView.setText(fragment.activity.getResources().getString(R.string.home_check_more_shop));
			break;

		case 2:
			fragment.categoryType = 2;
			fragment.searchEdit.setHint(fragment.activity.getResources().getString(R.string.home_input_comm_name));
			viewAllTextView.setText(fragment.activity.getResources().getString(R.string.home_check_more_comm));
			break;

		default:
			break;
		}
	}
}
