/*
 * Click handler that moves the history screen back one page. It reloads that page from messageDao
 * and shows it, sorted, through the adapter.
 */
package com.norrenor.activity;

import android.view.View;

class PrevPageListener implements View.OnClickListener{

	final ChatHistoryActivity activity;

	PrevPageListener(ChatHistoryActivity activity){
		this.activity=activity;
	}

	@Override
	public void onClick(View view) {
		// Page numbers start at 1, so a click on page 1 is ignored.
		if(activity.currentPage>1){
			activity.currentPage--;
			activity.pageEditText.setText(String.valueOf(activity.currentPage));

			activity.historyList=activity.messageDao.loadMessages(activity.jid,
					activity.currentPage,activity.pageSize);

			activity.historyAdapter.setMessages(activity.historyList);
		}
	}

}
