/*
 * Broadcast receiver that appends the Serializable notice from the intent to the activity's
 * notices list, then redraws the list.
 */
package com.norrenor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrenor.openfire.bean.Notice;

class NoticeReceiver extends BroadcastReceiver{

	final MyNoticeActivity activity;

	NoticeReceiver(MyNoticeActivity activity){
		this.activity=activity;
	}

	@Override
	public void onReceive(Context cxt, Intent intent) {
		// The action is not checked, so any broadcast reaching this receiver must carry a "notice"
		// extra.
		Notice notice=(Notice)intent.getSerializableExtra("notice");
		activity.notices.add(notice);
		activity.refreshNotices();

	}

}
