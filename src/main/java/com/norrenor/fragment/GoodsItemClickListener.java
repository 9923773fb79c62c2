/*
 * Opens the tapped goods item in WebViewActivity with its url and name from the shared config.
 * position indexes goodsArray directly, so the grid must show that array in the same order.
 */
package com.norrenor.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.norrenor.activity.WebViewActivity;

class GoodsItemClickListener implements AdapterView.OnItemClickListener {

	final HomeGoodsFragment fragment;

	GoodsItemClickListener(HomeGoodsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(fragment.activity, WebViewActivity.class);
		intent.putExtra("url", fragment.app.mejustConfig.goodsArray.get(position).goods_url);
		intent.putExtra("name", fragment.app.mejustConfig.goodsArray.get(position).goods_name);
		fragment.activity.startActivity(intent);
	}
}
