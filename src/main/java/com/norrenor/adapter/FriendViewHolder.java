/*
 * Holds the name and action text views of one friend row, plus the adapter that created it.
 */
package com.norrenor.adapter;

import android.widget.TextView;

public class FriendViewHolder {
	final FriendsListAdapter adapter;
	public TextView nameView;
	public TextView actionView;
	public FriendViewHolder(FriendsListAdapter adapter) {
		this.adapter = adapter;
	}
}
