/*
 * Rebuilds an IMMessage from a Parcel by reading type, content, time, sender sub-JID and message
 * type in that fixed order. Both Parcelable.Creator callbacks delegate to parseMessage and
 * newMessageArray.
 */
package com.norrenor.openfire.bean;

import android.os.Parcel;
import android.os.Parcelable;

class IMMessageCreator implements Parcelable.Creator<IMMessage>{

	/**
	 * The reads must match the order and types the message was written with, because a Parcel has
	 * no field names and a shift would misassign every later field.
	 */
	public IMMessage parseMessage(Parcel source) {
		IMMessage msg = new IMMessage();
        msg.setType(source.readInt());
        msg.setContent(source.readString());
        msg.setTime(source.readString());
        msg.setFromSubJid(source.readString());
        msg.setMsgType(source.readInt());
        return msg;
    }

    public IMMessage[] newMessageArray(int size) {
        return new IMMessage[size];
    }

	@Override
	public IMMessage createFromParcel(Parcel source) {
		return parseMessage(source);
	}

	@Override
	public IMMessage[] newArray(int size) {
		return newMessageArray(size);
	}
}
