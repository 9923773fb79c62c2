/*
 * Opens a tapped shop entry in WebViewActivity, passing its URL and name as the "url" and "name"
 * extras.
 */
package com.norrenor.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.norrenor.activity.WebViewActivity;

class ShopItemClickListener implements AdapterView.OnItemClickListener {
	final HomeShopFragment fragment;

	ShopItemClickListener(HomeShopFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(fragment.activity, WebViewActivity.class);
		// The position indexes the same shopArray that HomeShopFragment gives its adapter, so rows
		// and entries line up.
		intent.putExtra("url", fragment.app.mejustConfig.shopArray.get(position).shop_url);
		intent.putExtra("name", fragment.app.mejustConfig.shopArray.get(position).shop_name);
		fragment.activity.startActivity(intent);
	}

}
