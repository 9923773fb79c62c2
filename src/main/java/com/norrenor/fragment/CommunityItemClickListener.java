/*
 * Opens the tapped community row's page in WebViewActivity, with the url and name taken from the
 * shared config. position indexes communityArray directly, so the list must show that array in the
 * same order.
 */
package com.norrenor.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.norrenor.activity.WebViewActivity;

class CommunityItemClickListener implements AdapterView.OnItemClickListener {

	final CommunityFragment fragment;

	CommunityItemClickListener(CommunityFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(fragment.activity, WebViewActivity.class);
		intent.putExtra("url", fragment.app.mejustConfig.communityArray.get(position).communityOther.community_url);
		intent.putExtra("name", fragment.app.mejustConfig.communityArray.get(position).communityOther.community_name);
		fragment.activity.startActivity(intent);
	}
}
