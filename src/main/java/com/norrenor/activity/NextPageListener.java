/*
 * Click handler that moves the history screen forward one page, stopping at totalPages. It reloads
 * that page from messageDao and hands the page to the adapter.
 */
package com.norrenor.activity;

import android.view.View;

class NextPageListener implements View.OnClickListener{

	final ChatHistoryActivity activity;

	NextPageListener(ChatHistoryActivity activity){
		this.activity=activity;
	}

	@Override
	public void onClick(View view) {
		// Example: on page 3 of 3 the click does nothing; on page 2 it shows 3 in the page field
		// and loads page 3.
		if(activity.currentPage<activity.totalPages){
			activity.currentPage++;
			activity.pageEditText.setText(String.valueOf(activity.currentPage));

			activity.historyList=activity.messageDao.loadMessages(activity.jid,
					activity.currentPage,activity.pageSize);

			activity.historyAdapter.setMessages(activity.historyList);

		}
	}

}
