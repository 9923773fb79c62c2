/*
 * Stores and pages one-to-one chat messages in the im_msg table of the app database, keyed by the
 * peer's bare JID in msg_from. One process-wide instance is made on the first getInstance call.
 * Every method is synchronized on it and opens a fresh TableAccessor, so calls from the
 * packet-service threads and the UI run one at a time.
 */
package com.norrenor.openfire.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.norrenor.database.DatabaseManager;
import com.norrenor.database.RowMapper;
import com.norrenor.database.TableAccessor;
import com.norrenor.openfire.bean.ChartHisBean;
import com.norrenor.openfire.bean.IMMessage;

import java.util.List;

/**
 * Chat messages in the im_msg table, keyed by the peer's bare JID.
 */
public class ChatHistoryManager {
	public static final String DB_NAME = "norrenor_im.db";
	private static ChatHistoryManager instance;

	private final Context context;

	private ChatHistoryManager(Context context) {
		this.context = context;
	}

	public static synchronized ChatHistoryManager getInstance(Context context) {
		if (instance == null) {
			// The application context is kept, so the long-lived instance holds no Activity.
			instance = new ChatHistoryManager(context.getApplicationContext());
		}
		return instance;
	}

	private TableAccessor accessor() {
		return TableAccessor.create(DatabaseManager.getInstance(context, DB_NAME), false);
	}

	public synchronized void saveMessage(IMMessage msg) {
		ContentValues values = new ContentValues();
		values.put("msg_from", msg.getFromSubJid());
		values.put("content", msg.getContent());
		values.put("msg_time", msg.getTime());
		values.put("msg_type", msg.getMsgType());
		values.put("type", msg.getType());
		accessor().insert("im_msg", values);
	}

	/**
	 * Page 1 holds the newest pageSize messages with jid, newest first.
	 */
	public synchronized List loadMessages(String jid, int page, int pageSize) {
		// Offset is (page - 1) * pageSize: page 3 with pageSize 20 skips 40 rows and returns rows
		// 41 to 60. _id breaks ties between equal msg_time values, so pages stay stable. The
		// cursor indexes 0 to 4 follow the SELECT's column order.
		return accessor().queryList(new RowMapper() {
			public Object mapRow(Cursor cursor, int row) {
				IMMessage msg = new IMMessage();
				msg.setFromSubJid(cursor.getString(0));
				msg.setContent(cursor.getString(1));
				msg.setTime(cursor.getString(2));
				msg.setMsgType(cursor.getInt(3));
				msg.setType(cursor.getInt(4));
				return msg;
			}
		}, "SELECT msg_from, content, msg_time, msg_type, type FROM im_msg WHERE msg_from=?"
				+ " ORDER BY msg_time DESC, _id DESC LIMIT ? OFFSET ?",
				new String[] { jid, String.valueOf(pageSize), String.valueOf((page - 1) * pageSize) });
	}

	public synchronized int getMessageCount(String jid) {
		return accessor().count("SELECT _id FROM im_msg WHERE msg_from=?", new String[] { jid });
	}

	public synchronized void clearHistory(String jid) {
		accessor().delete("im_msg", "msg_from=?", new String[] { jid });
	}

	/**
	 * One row per peer with its last message, the most recent conversation first.
	 */
	public synchronized List getChatHistory() {
		// max(msg_time) makes SQLite take content from each peer's latest row, and ORDER BY 3
		// sorts on that third column, so the newest conversation comes first.
		return accessor().queryList(new RowMapper() {
			public Object mapRow(Cursor cursor, int row) {
				ChartHisBean bean = new ChartHisBean();
				bean.setFrom(cursor.getString(0));
				bean.setContent(cursor.getString(1));
				bean.setTime(cursor.getString(2));
				return bean;
			}
		}, "SELECT msg_from, content, max(msg_time) FROM im_msg GROUP BY msg_from ORDER BY 3 DESC", null);
	}
}
