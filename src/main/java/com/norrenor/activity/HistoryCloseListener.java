package com.norrenor.activity;

import android.view.View;

class HistoryCloseListener implements View.OnClickListener{
	final ChatHistoryActivity activity;

	HistoryCloseListener(ChatHistoryActivity activity){
		this.activity=activity;
	}

	@Override
	public void onClick(View view) {
		// Clears all stored history for this jid before closing the screen.
		activity.messageDao.clearHistory(activity.jid);
		activity.finish();
	}
}
