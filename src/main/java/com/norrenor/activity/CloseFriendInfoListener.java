/*
 * Click handler that closes the friend-info screen by finishing its activity.
 */
package com.norrenor.activity;

import android.view.View;

class CloseFriendInfoListener implements View.OnClickListener{
	final FriendInfoActivity activity;

	CloseFriendInfoListener(FriendInfoActivity activity){
		this.activity=activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
