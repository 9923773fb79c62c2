/*
 * Click handler that deletes the displayed notice by noticeId, then finishes with result code 1
 * for the calling activity.
 */
package com.norrenor.activity;

import android.view.View;

import com.norrenor.openfire.manager.NoticeManager;

class DeleteNoticeListener implements View.OnClickListener{

	final SystemNoticeDetailActivity activity;

	DeleteNoticeListener (SystemNoticeDetailActivity activity){
		this.activity=activity;
	}

	@Override
	public void onClick(View v) {
		NoticeManager.getInstance(SystemNoticeDetailActivity.appContext).deleteNotice(activity.noticeId);
		// Result 1 is also what ResultCloseListener returns, so a delete and a plain close report
		// the same code.
		activity.setResult(1);
		activity.finish();
	}

}
