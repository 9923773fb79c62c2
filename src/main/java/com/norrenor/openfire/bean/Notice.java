/*
 * A notice record that is Serializable, which lets the services put it in an Intent extra, with
 * plain getters and setters and an ordering by noticeTime.
 */
package com.norrenor.openfire.bean;

import java.io.Serializable;

/**
 * A stored notice. noticeType 1 is a friend request, 2 a system message, 3 an unread chat
 * message; status 1 is new, 0 read or handled. Notices sort newest first.
 */
public class Notice implements Serializable, Comparable<Notice> {
	private static final long serialVersionUID = 1L;

	public static final int ADD_FRIEND = 1;
	public static final int SYS_MSG = 2;
	public static final int CHAT_MSG = 3;

	/**
	 * Row id of im_notice as text; null until NoticeManager.saveNotice stores the notice.
	 */
	private String id;
	private Integer noticeType;
	private String title;
	private String content;
	private String from;
	private String noticeTime;
	private Integer status;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getNoticeType() {
		return noticeType;
	}

	public void setNoticeType(Integer noticeType) {
		this.noticeType = noticeType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getNoticeTime() {
		return noticeTime;
	}

	public void setNoticeTime(String noticeTime) {
		this.noticeTime = noticeTime;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	@Override
	public int compareTo(Notice other) {
		// Operands are swapped so a sort runs newest first: for the fixed-width times the services
		// write, a notice at 10:00:05 comes before one at 10:00:01. Both notices need a non-null
		// noticeTime.
		return other.noticeTime.compareTo(noticeTime);
	}
}
