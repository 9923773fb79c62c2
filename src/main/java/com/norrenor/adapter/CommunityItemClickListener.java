/*
 * Click handler bound to one list row: each click forwards that row's position and the clicked
 * view's id to the adapter's clickCallback.
 */
package com.norrenor.adapter;

import android.view.View;

class CommunityItemClickListener implements View.OnClickListener {
	final CommunityListAdapter adapter;
	private int position = -1;
	
	public CommunityItemClickListener(CommunityListAdapter adapter,int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View view) {
		adapter.clickCallback.onStateChanged(position, view.getId());
	}
}
