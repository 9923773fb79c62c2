/*
 * Opens a chat with the friend whose index in fragment.userList equals the tapped position;
 * userList is the sorted list that initView first gives the adapter.
 */
package com.norrenor.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.norrenor.openfire.bean.User;

class FriendItemClickListener implements AdapterView.OnItemClickListener {
    final FriendsListFragment fragment;

    FriendItemClickListener(FriendsListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        fragment.openChat((User) fragment.userList.get(position));
    }
}
