package com.norrenor.openfire.service;

import android.content.Intent;

import com.norrenor.activity.MyNoticeActivity;
import com.norrenor.openfire.bean.Notice;
import com.norrenor.openfire.manager.NoticeManager;
import com.norrenor.openfire.manager.UserRepository;
import com.norrenor.openfire.manager.XmppConnectionManager;
import com.norrenor.util.DateUtil;

import java.util.Calendar;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Takes friend requests (presence subscribe). A request from someone already in the roster
 * answers our own request and is accepted at once; any other is stored as a type-1 notice,
 * broadcast as "roster.subscribe" (extra "notice") and notified, opening the notices screen.
 */
public class IMContactService extends PacketService {
	PacketCollector getCollector() {
		return XmppConnectionManager.getInstance().getSubscribeCollector();
	}

	void onPacket(Packet packet) {
		onSubscribe((Presence) packet);
	}

	void onSubscribe(Presence presence) {
		String from = StringUtils.parseBareAddress(presence.getFrom());
		XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
		if (connection.getRoster().getEntry(from) != null) {
			Presence subscribed = new Presence(Presence.Type.subscribed);
			subscribed.setTo(from);
			connection.sendPacket(subscribed);
			UserRepository.loadUsers(connection);
			return;
		}
		Notice notice = new Notice();
		notice.setNoticeType(Integer.valueOf(Notice.ADD_FRIEND));
		notice.setStatus(Integer.valueOf(1));
		notice.setFrom(from);
		notice.setTitle("好友申请");
		notice.setContent(StringUtils.parseName(from) + "请求添加您为好友");
		notice.setNoticeTime(DateUtil.formatCalendar(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss SSS"));
		NoticeManager.getInstance(this).saveNotice(notice);

		Intent broadcast = new Intent("roster.subscribe");
		broadcast.putExtra("notice", notice);
		sendBroadcast(broadcast);

		IMChatService.showNotification(this, 1, notice.getTitle(), notice.getContent(),
				new Intent(this, MyNoticeActivity.class));
	}
}
