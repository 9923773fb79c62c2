/*
 * Chat message bean, passed between components as a Parcelable and sortable by its time string.
 * writeToParcel writes type, content, time, fromSubJid and msgType in that order. Whatever
 * rebuilds the message from a parcel must read the fields back in the same order. compareTo puts
 * older messages first.
 */
package com.norrenor.openfire.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One chat message. msgType 0 is received, 1 is sent; fromSubJid is the peer's bare JID either
 * way. time is "yyyy-MM-dd HH:mm:ss SSS", so messages sort by it as text.
 */
public class IMMessage implements Parcelable, Comparable<IMMessage> {
	public static final String IMMESSAGE_KEY = "immessage.key";
	public static final String KEY_TIME = "immessage.time";
	public static final Parcelable.Creator<IMMessage> CREATOR = new IMMessageCreator();

	private int type;
	private String content;
	private String time;
	private String fromSubJid;
	private int msgType;

	public IMMessage() {
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getFromSubJid() {
		return fromSubJid;
	}

	public void setFromSubJid(String fromSubJid) {
		this.fromSubJid = fromSubJid;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	@Override
	public int compareTo(IMMessage other) {
		// Plain string comparison. It gives time order only because the format is fixed-width with
		// the most significant field first. A null time on this message throws.
		return time.compareTo(other.time);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here is the parcel layout; changing it breaks reading messages back from
		// parcels.
		dest.writeInt(type);
		dest.writeString(content);
		dest.writeString(time);
		dest.writeString(fromSubJid);
		dest.writeInt(msgType);
	}
}
