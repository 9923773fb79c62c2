/*
 * Runs as the packet service for normal and headline messages from the system collector, on
 * PacketService's worker thread. Each one with a body is saved as a new type-2 notice with status
 * 1, then broadcast and notified.
 */
package com.norrenor.openfire.service;

import android.content.Intent;

import com.norrenor.activity.MyNoticeActivity;
import com.norrenor.openfire.bean.Notice;
import com.norrenor.openfire.manager.NoticeManager;
import com.norrenor.openfire.manager.XmppConnectionManager;
import com.norrenor.util.DateUtil;

import java.util.Calendar;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Takes system messages (normal and headline messages): stores each as a type-2 notice (title
 * the subject, content the body), broadcasts it as "action_sys_msg" (extra "notice") and
 * notifies, opening the notices screen.
 */
public class IMSystemMsgService extends PacketService {
	PacketCollector getCollector() {
		return XmppConnectionManager.getInstance().getSystemCollector();
	}

	void onPacket(Packet packet) {
		Message message = (Message) packet;
		// Bodyless messages are skipped, so no empty notice is stored.
		if (message.getBody() != null) {
			onSystemMessage(message);
		}
	}

	void onSystemMessage(Message message) {
		Notice notice = new Notice();
		notice.setNoticeType(Integer.valueOf(Notice.SYS_MSG));
		notice.setStatus(Integer.valueOf(1));
		notice.setFrom(StringUtils.parseBareAddress(message.getFrom()));
		// A message without a subject gives a null title.
		notice.setTitle(message.getSubject());
		notice.setContent(message.getBody());
		// This is the local time of receipt, not a sent time taken from the message.
		notice.setNoticeTime(DateUtil.formatCalendar(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss SSS"));
		NoticeManager.getInstance(this).saveNotice(notice);

		Intent broadcast = new Intent("action_sys_msg");
		broadcast.putExtra("notice", notice);
		sendBroadcast(broadcast);

		// Id 2 differs from the 0 of chats and the 1 of friend requests, so system notices replace
		// only each other.
		IMChatService.showNotification(this, 2, notice.getTitle(), notice.getContent(),
				new Intent(this, MyNoticeActivity.class));
	}
}
