/*
 * A click handler that closes the MyNoticeActivity it was built with by calling finish on it.
 */
package com.norrenor.activity;

import android.view.View;
import android.view.View.OnClickListener;

class FinishClickListener implements OnClickListener {
	final MyNoticeActivity activity;

	 FinishClickListener(MyNoticeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.finish();
	}
}
