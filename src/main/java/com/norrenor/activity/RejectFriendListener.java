package com.norrenor.activity;

import android.content.DialogInterface;

import com.norrenor.openfire.bean.Notice;
import com.norrenor.openfire.manager.NoticeManager;
import com.norrenor.openfire.util.StringUtil;

/**
 * Dialog button handler that rejects a friend request. It sends only unsubscribed (the refusal),
 * where the accept path sends two packets.
 */
class RejectFriendListener implements DialogInterface.OnClickListener{

	final MyNoticeActivity activity;
	private final Notice notice;
	private final String peerJid;

	RejectFriendListener(MyNoticeActivity activity,String peerJid,Notice notice){
		this.activity=activity;
		this.peerJid=peerJid;
		this.notice=notice;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		activity.sendSubscription(org.jivesoftware.smack.packet.Presence.Type.unsubscribed, peerJid);
		// Uses the same status 0 as accepting, so the two outcomes differ only in the stored text.
		NoticeManager.getInstance(MyNoticeActivity.appContext).updateNotice(notice.getId(),0,
				"已经拒绝"+StringUtil.getUsername(notice.getFrom())+"的好友申请");
		activity.refreshNotices();
	}

}
