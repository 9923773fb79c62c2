/*
 * Click handler that closes the notice detail screen with result code 1, the same code a delete
 * returns.
 */
package com.norrenor.activity;

import android.view.View;

class ResultCloseListener implements View.OnClickListener{
	final SystemNoticeDetailActivity activity;

	ResultCloseListener(SystemNoticeDetailActivity activity){
		this.activity=activity;
	}

	@Override
	public void onClick(View v) {
		activity.setResult(1);
		activity.finish();

	}

}
