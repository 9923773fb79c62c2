/*
 * Rebuilds a User from a Parcel by reading JID, name, from, status and an availability int in that
 * fixed order. The Parcelable.Creator callbacks delegate to parseUser and newUserArray.
 */
package com.norrenor.openfire.bean;

import android.os.Parcel;
import android.os.Parcelable;

class UserCreator implements Parcelable.Creator<User>{

	public User parseUser(Parcel source) {
        User result = new User();
        result.JID = source.readString();
        result.name = source.readString();
        result.from = source.readString();
        result.status = source.readString();
        // Only the value 1 means available; 0 or any other int gives false.
        result.available = source.readInt() == 1;
        return result;
    }

    public User[] newUserArray(int size) {
        return new User[size];
    }

	@Override
	public User createFromParcel(Parcel source) {
		return parseUser(source);
	}

	@Override
	public User[] newArray(int size) {
		return newUserArray(size);
	}
}
