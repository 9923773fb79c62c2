/*
 * Back-button handler for the shake game that forwards the tap to the host activity's
 * onBackPressed.
 */
package com.norrenor.fragment;

import android.view.View;

class ShakeBackClickListener implements View.OnClickListener {
	final ShakeGameFragment fragment;

	ShakeBackClickListener(ShakeGameFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.activity.onBackPressed();
	}
}
