package com.norrenor.openfire.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.norrenor.activity.MyNoticeActivity;
import com.norrenor.openfire.bean.Notice;
import com.norrenor.openfire.manager.NoticeManager;
import com.norrenor.openfire.manager.XmppConnectionManager;
import com.norrenor.util.DateUtil;

import java.util.Calendar;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Takes system messages (normal and headline messages): stores each as a type-2 notice (title
 * the subject, content the body), broadcasts it as "action_sys_msg" (extra "notice") and
 * notifies, opening the notices screen.
 */
public class IMSystemMsgService extends Service implements Runnable {
	private volatile boolean running;

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		new Thread(this, "IMSystemMsgService").start();
	}

	@Override
	public void onDestroy() {
		running = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void run() {
		while (running) {
			PacketCollector collector = XmppConnectionManager.getInstance().getSystemCollector();
			if (collector == null) {
				SystemClock.sleep(500);
				continue;
			}
			Message message = (Message) collector.nextResult(500);
			if (message != null && message.getBody() != null) {
				onSystemMessage(message);
			}
		}
	}

	void onSystemMessage(Message message) {
		Notice notice = new Notice();
		notice.setNoticeType(Integer.valueOf(Notice.SYS_MSG));
		notice.setStatus(Integer.valueOf(1));
		notice.setFrom(StringUtils.parseBareAddress(message.getFrom()));
		notice.setTitle(message.getSubject());
		notice.setContent(message.getBody());
		notice.setNoticeTime(DateUtil.formatCalendar(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss SSS"));
		NoticeManager.getInstance(this).saveNotice(notice);

		Intent broadcast = new Intent("action_sys_msg");
		broadcast.putExtra("notice", notice);
		sendBroadcast(broadcast);

		IMChatService.showNotification(this, 2, notice.getTitle(), notice.getContent(),
				new Intent(this, MyNoticeActivity.class));
	}
}
