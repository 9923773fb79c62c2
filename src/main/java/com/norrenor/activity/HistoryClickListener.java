/*
 * Click handler that opens ChatHistoryActivity for the current conversation, passing the peer's
 * nickname under "to" and the JID under "jid".
 */
package com.norrenor.activity;

import android.content.Intent;
import android.view.View;

class HistoryClickListener implements View.OnClickListener{
	final ChatActivity activity;

	HistoryClickListener(ChatActivity activity){
		this.activity=activity;
	}

	@Override
	public void onClick(View view) {

		// The intent is built on the static appContext, but it is started from the activity
		// itself.
		Intent intent=new Intent(ChatActivity.appContext,ChatHistoryActivity.class);
		intent.putExtra("to", activity.chatNickname);
		intent.putExtra("jid", activity.chatJid);
		activity.startActivity(intent);
	}
}
