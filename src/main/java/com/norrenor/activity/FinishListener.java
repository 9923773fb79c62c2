/*
 * Click handler that closes the chat history screen by finishing its activity.
 */
package com.norrenor.activity;

import android.view.View;

class FinishListener implements View.OnClickListener{
	final ChatHistoryActivity activity;

	FinishListener(ChatHistoryActivity activity){
		this.activity=activity;
	}

	@Override
	public void onClick(View view) {
		activity.finish();

	}

}
