package com.norrenor.openfire.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chat contact: bare JID, display name (the phone until a nickname is known), head image and
 * the pinyin letter the friends list sorts by.
 */
public class User implements Parcelable {
	public static final Parcelable.Creator<User> CREATOR = new UserCreator();

	String JID;
	String name;
	String from;
	String status;
	boolean available;
	private String headImg;
	private String sortLetters;

	public User() {
	}

	public String getJID() {
		return JID;
	}

	public void setJID(String jid) {
		this.JID = jid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHeadImg() {
		return headImg;
	}

	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(JID);
		dest.writeString(name);
		dest.writeString(from);
		dest.writeString(status);
		dest.writeInt(available ? 1 : 0);
	}
}
