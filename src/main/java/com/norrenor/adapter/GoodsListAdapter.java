/*
 * Shows goods in a two-column grid, each cell an image above a title, a shop price and a
 * struck-through market price. The constructor derives all cell sizes once from the screen width.
 * getView applies them only when inflating a new cell and reuses recycled cells through the
 * GoodsViewHolder in the view tag.
 */
package com.norrenor.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrenor.R;
import com.norrenor.bean.GoodsArray;
import com.norrenor.image.ImageLoader;
import com.norrenor.util.AppState;
import com.norrenor.util.DensityUtil;
import com.norrenor.util.ImageUrlBuilder;

import java.util.ArrayList;

public class GoodsListAdapter extends ImageListAdapter {

	private int itemHeight;
	private int columnWidth;
	private int imageWidth;
	private int imageHeight;
	private int imageLayoutHeight;
	private Context context;
	private ArrayList goods = new ArrayList();

	public GoodsListAdapter(Context context, ArrayList goods,
			ImageLoader imageLoader) {
		super(imageLoader);
		this.context = context;
		this.goods = goods;

		// Sizes chain from the column width. Example: for screen width 1080, with toPixels giving
		// 45, 6 and 108 for 15, 2 and 36, the column is (1080 - 45) / 2 = 517, the image width 517
		// - 6 = 511, the image height 511 * 2 / 3 = 340, the image layout height 346 and the item
		// height 454.
		this.columnWidth = (AppState.screenWidth - DensityUtil.toPixels(context,
				15.0f)) / 2;
		this.imageWidth = this.columnWidth - DensityUtil.toPixels(context, 2.0f);
		// Multiplying before dividing keeps the 3:2 ratio from losing precision in integer
		// division.
		this.imageHeight = (this.imageWidth * 2 / 3);
		this.imageLayoutHeight = (this.imageHeight + DensityUtil.toPixels(
				context, 2.0f));
		this.itemHeight = (this.imageLayoutHeight + DensityUtil.toPixels(context,
				36.0f));
	}

	public int getCount() {
		return this.goods.size();
	}

	public Object getItem(int position) {
		return this.goods.get(position);
	}

	/**
	 * Every item reports id 0, whatever its position.
	 */
	public long getItemId(int position) {
		return 0L;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		GoodsViewHolder holder;
		if (convertView == null) {
			holder = new GoodsViewHolder();
			convertView = View.inflate(this.context, R.layout.mejust_item_search_goods, null);
			// Sizes are set only here, so a recycled cell keeps the size it got when it was
			// inflated.
			convertView.setLayoutParams(new AbsListView.LayoutParams(this.columnWidth,this.itemHeight));
			((RelativeLayout) convertView.findViewById(R.id.search_goods_item_img_layout)).setLayoutParams(new LinearLayout.LayoutParams(this.columnWidth, this.imageLayoutHeight));
			holder.image = ((ImageView) convertView.findViewById(R.id.search_goods_item_img));
			holder.image.setLayoutParams(new RelativeLayout.LayoutParams(this.imageWidth, this.imageHeight));
			holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
			holder.title = ((TextView) convertView.findViewById(R.id.search_goods_item_title));
			holder.shopPrice = ((TextView) convertView.findViewById(R.id.search_goods_item_shop_price));
			holder.marketPrice = ((TextView) convertView.findViewById(R.id.search_goods_item_market_price));
			// The strike-through flag is added to the flags the paint already has.
			holder.marketPrice.getPaint().setFlags(holder.marketPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			convertView.setTag(holder);
		} else {
			holder = (GoodsViewHolder) convertView.getTag();
		}

		GoodsArray item = (GoodsArray) this.goods.get(position);

		String image = item.goods_image;
		// An image that is null, the literal "null" or empty is not loaded; the cell shows the
		// loading image instead of a recycled cell's picture.
		if ((image != null) && (!(image.equals("null"))) && (!(image.equals("")))){
			String url = ImageUrlBuilder.build(image);
			holder.image.setTag(url);
			imageLoader.load(image, holder.image);
		} else {
			holder.image.setTag(null);
			imageLoader.displayImage(null, holder.image);
		}

		holder.title.setText(item.goods_name);
		// Prices get a currency prefix or a market price label; concat throws NullPointerException
		// if either price field is null.
		holder.shopPrice.setText("￥".concat(item.goods_price));
		holder.marketPrice.setText("市场价："
				.concat(item.goods_market_price));
		return convertView;
	}
}
