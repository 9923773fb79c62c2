/*
 * Shows a list of FriendsInfo rows, each with the contact name and an action label chosen from the
 * contact status. getView reuses recycled rows through the FriendViewHolder kept in the view tag.
 * setFriends swaps in a new list and asks the list view to redraw.
 */
package com.norrenor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norrenor.R;
import com.norrenor.bean.FriendsInfo;

import java.util.List;

public class FriendsListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context = null;
	private List friends;	
	
	public FriendsListAdapter(Context context, List friends) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.friends = friends;
	}

	/**
	 * Replaces the backing list and calls notifyDataSetChanged so attached views rebind against
	 * it.
	 */
	public void setFriends(List lst) {
		this.friends = lst;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_add_friends_list_item, null);
			holder = new FriendViewHolder(this);
			holder.nameView = (TextView) convertView.findViewById(R.id.text_view_contact_name_add_friends);
			holder.actionView = (TextView) convertView.findViewById(R.id.text_view_action_add_friends);
			convertView.setTag(holder);
		} else {
			holder = (FriendViewHolder) convertView.getTag();
		}
		
		FriendsInfo item = (FriendsInfo) friends.get(position);
		holder.nameView.setText(item.contact_name);
		// Status "2" gets the 添加 label in the add color. Any other status, including null, gets 邀请
		// in the invite color, because the constant is on the left of equals.
		if ("2".equals(item.contact_status)) {
			holder.actionView.setText("添加");
			holder.actionView.setTextColor(context.getResources().getColor(R.color.add));
		} else {
			holder.actionView.setText("邀请");
			holder.actionView.setTextColor(context.getResources().getColor(R.color.invite));
		}
		
		
		return convertView;
	}

}
