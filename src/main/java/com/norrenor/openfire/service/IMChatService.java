/*
 * Runs as a packet service, taking chat-type messages from the connection's chat collector on
 * PacketService's worker thread. Each message with a body becomes an IMMessage that is stored,
 * broadcast and notified. The other IM services share showNotification.
 */
package com.norrenor.openfire.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norrenor.R;
import com.norrenor.activity.ChatActivity;
import com.norrenor.openfire.bean.IMMessage;
import com.norrenor.openfire.manager.ChatHistoryManager;
import com.norrenor.openfire.manager.XmppConnectionManager;
import com.norrenor.openfire.util.JidConstants;
import com.norrenor.util.DateUtil;

import java.util.Calendar;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Takes incoming chat messages: stores each one, broadcasts it as "roster.newmessage" (extra
 * "immessage.key") and shows a notification that opens the chat with its sender.
 */
public class IMChatService extends PacketService {
	PacketCollector getCollector() {
		return XmppConnectionManager.getInstance().getChatCollector();
	}

	void onPacket(Packet packet) {
		Message message = (Message) packet;
		// Messages without a body have nothing to store or show and are dropped.
		if (message.getBody() != null) {
			onChatMessage(message);
		}
	}

	void onChatMessage(Message message) {
		IMMessage msg = new IMMessage();
		// The time the sender put in the message wins; otherwise the local time is used, in the
		// fixed-width format the history queries sort by.
		String time = (String) message.getProperty(IMMessage.KEY_TIME);
		msg.setTime(time != null ? time : DateUtil.formatCalendar(Calendar.getInstance(),
				"yyyy-MM-dd HH:mm:ss SSS"));
		msg.setContent(message.getBody());
		// Stripping the resource keys history by bare JID, so "13800000001@host/res" is stored as
		// "13800000001@host".
		msg.setFromSubJid(StringUtils.parseBareAddress(message.getFrom()));
		msg.setMsgType(0);
		ChatHistoryManager.getInstance(this).saveMessage(msg);

		Intent broadcast = new Intent("roster.newmessage");
		broadcast.putExtra(IMMessage.IMMESSAGE_KEY, msg);
		sendBroadcast(broadcast);

		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("to", msg.getFromSubJid().replace(JidConstants.DOMAIN_SUFFIX, ""));
		intent.putExtra("jid", msg.getFromSubJid());
		intent.putExtra("imgURL", "");
		// Id 0 is shared by all chats, so each message replaces the last chat notification,
		// whoever sent it.
		showNotification(this, 0, StringUtils.parseName(msg.getFromSubJid()), msg.getContent(), intent);
	}

	/**
	 * A status-bar notification that opens intent when tapped; a new one with the same id
	 * replaces the last.
	 */
	static void showNotification(Context context, int id, String title, String content, Intent intent) {
		// A Service is not an Activity context, so the activity it starts needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The request code is the notification id, so with FLAG_UPDATE_CURRENT the newest intent's
		// extras replace those of the pending intent already out for that id.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.infoicon)
				.setTicker(title)
				.setContentTitle(title)
				.setContentText(content)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.getNotification();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}
}
