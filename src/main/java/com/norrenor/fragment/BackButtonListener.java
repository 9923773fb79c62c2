/*
 * Click listener that turns any view it is attached to into a back button by calling onBackPressed
 * on the host fragment's activity.
 */
package com.norrenor.fragment;

import android.view.View;

class BackButtonListener implements View.OnClickListener {
    final BaseFragment host;

    BackButtonListener(BaseFragment host) {
        this.host = host;
    }

	public void onClick(View v) {
        this.host.activity.onBackPressed();
    }
}
