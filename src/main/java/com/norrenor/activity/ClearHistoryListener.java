/*
 * Click handler that deletes the stored history for the activity's jid through its messageDao,
 * then closes the screen.
 */
package com.norrenor.activity;

import android.view.View;

class ClearHistoryListener implements View.OnClickListener{
	final ChatHistoryActivity activity;

	ClearHistoryListener(ChatHistoryActivity activity){
		this.activity=activity;
	}

	@Override
	public void onClick(View view) {
		activity.messageDao.clearHistory(activity.jid);
		activity.finish();
	}
}
