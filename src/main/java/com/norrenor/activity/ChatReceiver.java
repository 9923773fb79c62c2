/*
 * Broadcast receiver for new-message broadcasts on the chat screen. A matching message is appended
 * to messageList, passed to onIncomingMessage, and the list is then redrawn.
 */
package com.norrenor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrenor.openfire.bean.IMMessage;

class ChatReceiver extends BroadcastReceiver{
	final ChatActivity activity;

	ChatReceiver(ChatActivity activity){
		this.activity=activity;
	}

	@Override
	public void onReceive(Context context, Intent intent){
		String action=intent.getAction();
		if("roster.newmessage".equals(action)){
			// The message arrives as a Parcelable under immessage.key; broadcasts with any other
			// action are ignored.
			IMMessage msg=(IMMessage)intent.getParcelableExtra("immessage.key");
			// Only messages of the open conversation belong in its list.
			if(!activity.chatJid.equals(msg.getFromSubJid())){
				return;
			}
			// The message is appended before refreshAdapter, so the redrawn list and its jump to
			// the last row include it.
			activity.messageList.add(msg);
			activity.onIncomingMessage(msg);
			activity.refreshAdapter(activity.messageList);
		}
	}
}
