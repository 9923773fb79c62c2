/*
 * Binds ShopArray beans into home-page shop rows and reuses recycled views. Each row gets the shop
 * name, the address, the goods count formatted into the home_shop_goods_count string resource, and
 * the shop image. The image is requested by its server path through the inherited image loader,
 * which builds the URL.
 */
package com.norrenor.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrenor.R;
import com.norrenor.activity.BaseFragmentActivity;
import com.norrenor.bean.ShopArray;
import com.norrenor.image.ImageLoader;

import java.util.ArrayList;

/**
 * Home-page shop list: each row shows a shop's image, name, goods count and address.
 */
public class ShopListAdapter extends ImageListAdapter {
	private BaseFragmentActivity activity;
	private ArrayList<ShopArray> shops;

	public ShopListAdapter(BaseFragmentActivity activity, ArrayList<ShopArray> shops,
			ImageLoader imageLoader) {
		super(imageLoader);
		this.activity = activity;
		this.shops = shops;
	}

	public int getCount() {
		return shops.size();
	}

	public Object getItem(int position) {
		return shops.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The row is inflated against parent without attaching, so it takes the list's layout
			// params and the ListView adds it itself.
			convertView = activity.getLayoutInflater().inflate(R.layout.home_shop_list_item, parent, false);
		}
		ShopArray shop = shops.get(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.image_view_shop_item_home);
		// A null or empty shop_image starts no load, so no URL is built from it.
		if (shop.shop_image != null && !shop.shop_image.equals("")) {
			imageLoader.load(shop.shop_image, image);
		}
		((TextView) convertView.findViewById(R.id.text_view_shop_name_home)).setText(shop.shop_name);
		((TextView) convertView.findViewById(R.id.text_view_shop_goods_count_home)).setText(
				activity.getString(R.string.home_shop_goods_count, shop.shop_goods_count));
		((TextView) convertView.findViewById(R.id.text_view_shop_address_home)).setText(shop.shop_address);
		return convertView;
	}
}
