/*
 * Persists notices in the im_notice table of the same database file ChatHistoryManager uses,
 * reading rows back through one shared mapper. The services save new notices with status 1;
 * screens list them by type, change their status or content, and delete them. There is one
 * instance on the application context, and each method is synchronized and opens a fresh
 * TableAccessor.
 */
package com.norrenor.openfire.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.norrenor.database.DatabaseManager;
import com.norrenor.database.RowMapper;
import com.norrenor.database.TableAccessor;
import com.norrenor.openfire.bean.Notice;

import java.util.List;

/**
 * Notices in the im_notice table: friend requests (type 1), system messages (type 2) and unread
 * chat messages (type 3).
 */
public class NoticeManager {
	private static NoticeManager instance;

	private final Context context;

	/**
	 * Column order here fixes the cursor indexes NOTICE_MAPPER reads, 0 for _id through 6 for
	 * status; change both together.
	 */
	private static final String COLUMNS = "SELECT _id, notice_type, title, content, notice_from, notice_time, status FROM im_notice";

	private static final RowMapper NOTICE_MAPPER = new RowMapper() {
		public Object mapRow(Cursor cursor, int row) {
			Notice notice = new Notice();
			notice.setId(cursor.getString(0));
			notice.setNoticeType(Integer.valueOf(cursor.getInt(1)));
			notice.setTitle(cursor.getString(2));
			notice.setContent(cursor.getString(3));
			notice.setFrom(cursor.getString(4));
			notice.setNoticeTime(cursor.getString(5));
			notice.setStatus(Integer.valueOf(cursor.getInt(6)));
			return notice;
		}
	};

	private NoticeManager(Context context) {
		this.context = context;
	}

	public static synchronized NoticeManager getInstance(Context context) {
		if (instance == null) {
			instance = new NoticeManager(context.getApplicationContext());
		}
		return instance;
	}

	private TableAccessor accessor() {
		return TableAccessor.create(DatabaseManager.getInstance(context, ChatHistoryManager.DB_NAME), false);
	}

	/**
	 * Stores the notice and gives it its new id.
	 */
	public synchronized String saveNotice(Notice notice) {
		ContentValues values = new ContentValues();
		values.put("notice_type", notice.getNoticeType());
		values.put("title", notice.getTitle());
		values.put("content", notice.getContent());
		values.put("notice_from", notice.getFrom());
		values.put("notice_time", notice.getNoticeTime());
		values.put("status", notice.getStatus());
		// The value insert returns becomes the notice's id as text, so the same object can later
		// be passed by id to getNotice, updateNotice or deleteNotice.
		notice.setId(String.valueOf(accessor().insert("im_notice", values)));
		return notice.getId();
	}

	/**
	 * The notices the notice screen lists: every type up to maxType (1 friend requests, 2 system
	 * messages), newest first.
	 */
	public synchronized List getNoticeListByType(int maxType) {
		// A type ceiling, not a single type: maxType 2 returns friend requests and system messages
		// and leaves out type-3 chat notices.
		return accessor().queryList(NOTICE_MAPPER, COLUMNS + " WHERE notice_type<=? ORDER BY notice_time DESC",
				new String[] { String.valueOf(maxType) });
	}

	public synchronized Notice getNotice(String id) {
		return (Notice) accessor().queryOne(NOTICE_MAPPER, COLUMNS + " WHERE _id=?", new String[] { id });
	}

	/**
	 * Changes status alone and leaves content as it is; updateNotice sets both.
	 */
	public synchronized void setNoticeStatus(String id, Integer status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		accessor().updateById("im_notice", id, values);
	}

	public synchronized void updateNotice(String id, int status, String content) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("content", content);
		accessor().updateById("im_notice", id, values);
	}

	public synchronized void deleteNotice(String id) {
		accessor().deleteById("im_notice", id);
	}

	public synchronized void clearAll() {
		// There is no where clause, so every notice of every type is removed.
		accessor().delete("im_notice", null, null);
	}

	/**
	 * Sets the status of the unread chat-message notices from fromJid.
	 */
	public synchronized void markRead(String fromJid, Integer status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		// Only type-3 rows from fromJid change; a friend request or system notice from the same
		// JID keeps its status.
		accessor().update("im_notice", values, "notice_from=? AND notice_type=?",
				new String[] { fromJid, String.valueOf(Notice.CHAT_MSG) });
	}
}
