/*
 * Backs a friends list with User beans already grouped by sort letter. Each row shows the friend's
 * name, and the letter header shows only on the first row of that letter's group. getView asks
 * getPositionForSection for the row's first letter and compares the answer with its own position.
 * setUsers swaps the list and calls notifyDataSetChanged so visible rows rebind.
 */
package com.norrenor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrenor.R;
import com.norrenor.activity.BaseFragmentActivity;
import com.norrenor.openfire.bean.User;

import java.util.List;

/**
 * Friends sorted by letter: the first friend under each letter shows that letter above its name.
 */
public class FriendsAdapter extends android.widget.BaseAdapter {
	private final BaseFragmentActivity activity;
	private List<User> users;

	public FriendsAdapter(BaseFragmentActivity activity, List<User> users) {
		this.activity = activity;
		this.users = users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The first position whose letter is section, or -1.
	 */
	public int getPositionForSection(int section) {
		// Scans from the top, so with grouped letters the first match is the group's header row:
		// for letters A, A, B, section 'B' gives 2. Each user's sort letters must be non-empty,
		// since charAt(0) is read.
		for (int i = 0; i < users.size(); i++) {
			if (users.get(i).getSortLetters().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_friends_item, parent, false);
		}
		User user = users.get(position);
		TextView letter = (TextView) convertView.findViewById(R.id.tv_friends_adapter_item_letter);
		letter.setText(user.getSortLetters());
		// For letters A, A, B, row 1 gets 0 back, which is not its own position, so its letter is
		// hidden; row 2 gets 2 back and shows B.
		letter.setVisibility(position == getPositionForSection(user.getSortLetters().charAt(0)) ? View.VISIBLE : View.GONE);
		((TextView) convertView.findViewById(R.id.tv_friends_adapter_item_name)).setText(user.getName());
		return convertView;
	}
}
