/*
 * Dialog button handler that accepts a friend request. It grants the peer's subscription, asks for
 * one back, rewrites the notice with the acceptance text and redraws the notices.
 */
package com.norrenor.activity;

import android.content.DialogInterface;

import com.norrenor.openfire.bean.Notice;
import com.norrenor.openfire.manager.NoticeManager;
import com.norrenor.openfire.util.StringUtil;

class AcceptFriendListener implements DialogInterface.OnClickListener{

	final MyNoticeActivity activity;
	private final Notice notice;
	private final String peerJid;

	AcceptFriendListener(MyNoticeActivity activity,String peerJid,Notice notice){
		this.activity=activity;
		this.peerJid=peerJid;
		this.notice=notice;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		// The subscribed packet grants the peer's request, and the subscribe packet after it asks
		// for the reverse subscription, so both sides end up subscribed.
		activity.sendSubscription(org.jivesoftware.smack.packet.Presence.Type.subscribed, peerJid);
		activity.sendSubscription(org.jivesoftware.smack.packet.Presence.Type.subscribe, peerJid);

		// Overwrites the stored notice with status 0 and a text naming the sender, then
		// refreshNotices updates the screen.
		NoticeManager.getInstance(MyNoticeActivity.appContext).updateNotice(notice.getId(),0,
				"已经同意"+StringUtil.getUsername(notice.getFrom())+"的好友申请");
		activity.refreshNotices();
	}

}
