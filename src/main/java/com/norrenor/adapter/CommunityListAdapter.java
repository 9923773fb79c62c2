/*
 * Builds list rows for communities, each showing a name, a shop-count line and up to five square
 * tiles of shop images and names. The constructor sizes the tiles from the screen width. getView
 * reuses recycled rows through the CommunityViewHolder kept in the view tag and clears every tile.
 * It then fills tiles from the community's shop list and adds a 'more' tile after the last shop
 * shown. Clicks on tiles go through one CommunityItemClickListener per row to clickCallback, which
 * the constructor takes from its handler argument.
 */
package com.norrenor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrenor.R;
import com.norrenor.bean.CommShop;
import com.norrenor.bean.CommunityArray;
import com.norrenor.callback.MessageHandler;
import com.norrenor.image.ImageLoader;
import com.norrenor.util.AppState;
import com.norrenor.util.DensityUtil;
import com.norrenor.util.ImageUrlBuilder;

import java.util.List;

public class CommunityListAdapter extends ImageListAdapter {
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Each element is read as a CommunityArray; the list size is the row count, so the list must
	 * not be null.
	 */
	private List communities;

	/**
	 * Side length of each square shop tile in pixels; itemHeight is set equal to it.
	 */
	private int itemWidth;
	private int itemHeight;

	/**
	 * Five tiles share the screen width left after the margin: for a screen width of 1080 and a
	 * margin that comes to 150 pixels, (1080 - 150) / 5 = 186, and integer division drops any
	 * remainder.
	 */
	public CommunityListAdapter(MessageHandler handler, Context context,
			List list, ImageLoader imageLoader) {
		super(imageLoader);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.communities = list;
		this.clickCallback = handler;
		int leftRightMargin = DensityUtil.toPixels(context, 50f);
		itemWidth = (AppState.screenWidth - leftRightMargin) / 5;
		itemHeight = itemWidth;
	}

	@Override
	public int getCount() {
		return communities.size();
	}

	@Override
	public Object getItem(int position) {
		return communities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Fills one row; the CommunityArray at the position supplies the name, the shop count text and
	 * the shop list shown in the tiles.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommunityViewHolder holder;
		// Only a freshly inflated row looks up its views and sets tile sizes; a recycled row
		// reuses the holder stored in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.home_comm_list_item, null);
			holder = new CommunityViewHolder(this);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.text_view_comm_name_home);
			
			holder.shopCountView = (TextView) convertView
					.findViewById(R.id.text_view_comm_shop_number);
			holder.shopOneView = (TextView) convertView
					.findViewById(R.id.text_view_comm_shop_one);
			holder.shopTwoView = (TextView) convertView
					.findViewById(R.id.text_view_comm_shop_two);
			holder.shopThreeView = (TextView) convertView
					.findViewById(R.id.text_view_comm_shop_three);
			holder.shopFourView = (TextView) convertView
					.findViewById(R.id.text_view_comm_shop_four);
			holder.shopMoreView = (TextView) convertView
					.findViewById(R.id.text_view_comm_shop_more);
			
			// One LayoutParams instance gives all five image tiles the same square size.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					itemWidth, itemHeight);
			holder.imageOne = (ImageView) convertView
					.findViewById(R.id.image_view_comm_shop_one);
			holder.imageOne.setLayoutParams(params);
			holder.imageTwo = (ImageView) convertView
					.findViewById(R.id.image_view_comm_shop_two);
			holder.imageTwo.setLayoutParams(params);
			holder.imageThree = (ImageView) convertView
					.findViewById(R.id.image_view_comm_shop_three);
			holder.imageThree.setLayoutParams(params);
			holder.imageFour = (ImageView) convertView
					.findViewById(R.id.image_view_comm_shop_four);
			holder.imageFour.setLayoutParams(params);
			holder.imageMore = (ImageView) convertView
					.findViewById(R.id.image_view_comm_shop_more);
			holder.imageMore.setLayoutParams(params);
			
			convertView.setTag(holder);
		} else
			holder = (CommunityViewHolder) convertView.getTag();

		// A new listener is made on every bind and carries this row's position, so a recycled row
		// never reports the position it showed before. All tiles share it and are told apart by
		// view id.
		CommunityItemClickListener clickListener = new CommunityItemClickListener(this,position);
		
		CommunityArray item = (CommunityArray) communities.get(position);
		holder.nameView.setText(item.communityOther.community_name);
		// The count line joins the total string, the count and the shops string; concat throws
		// NullPointerException if community_shop_count is null.
		String countStr = context.getResources().getString(R.string.total);
		countStr = countStr.concat(item.communityOther.community_shop_count);
		countStr = countStr
				.concat(context.getResources().getString(R.string.shops));
		holder.shopCountView.setText(countStr);

		// A recycled row first clears every tile, so tiles this community does not fill stay empty.
		for (ImageView tile : new ImageView[] {holder.imageOne, holder.imageTwo, holder.imageThree, holder.imageFour, holder.imageMore}) {
			imageLoader.displayImage(null, tile);
			tile.setImageDrawable(null);
			tile.setBackgroundResource(0);
			tile.setTag(null);
			tile.setOnClickListener(null);
		}
		for (TextView name : new TextView[] {holder.shopOneView, holder.shopTwoView, holder.shopThreeView, holder.shopFourView, holder.shopMoreView}) {
			name.setText("");
		}

		// Only the first four shops are shown: indexes from 4 up reach the default branch and are
		// ignored, and an empty list leaves every tile cleared.
		int shopCount = item.commShopArray.size();
		String image = null;
		for (int i = 0; i < shopCount; i++) {
			image = ((CommShop) item.commShopArray.get(i)).community_shop_image;
			switch (i) {
			case 0:
				// An image that is null, the literal "null" or empty leaves the tile's image, name
				// and click listener empty.
				if (image != null && !image.equals("null") && !image.equals("")) {
					String url = ImageUrlBuilder.build(image);
					holder.imageOne.setTag(url);
					imageLoader.load(image, holder.imageOne);
					holder.imageOne.setBackgroundResource(R.drawable.shape_comm_box);
					holder.shopOneView
							.setText(((CommShop) item.commShopArray.get(i)).community_shop_name);
					//设置事件监听
					holder.imageOne.setOnClickListener(clickListener);
				}

				// When this shop is the last one, the next tile becomes the 'more' tile. Example:
				// with 2 shops, tiles one and two show shops, tile three shows more, and tiles
				// four and five stay empty.
				if (shopCount == 1) {
					holder.imageTwo.setImageResource(R.drawable.myc_more);
					holder.imageTwo.setBackgroundResource(R.drawable.shape_comm_box);
					holder.shopTwoView.setText(context.getResources().getString(R.string.slider_more));
					holder.imageTwo.setOnClickListener(clickListener);
				}
				break;
			case 1:
				if (image != null && !image.equals("null") && !image.equals("")) {
					String url = ImageUrlBuilder.build(image);
					holder.imageTwo.setTag(url);
					imageLoader.load(image, holder.imageTwo);
					holder.imageTwo.setBackgroundResource(R.drawable.shape_comm_box);
					holder.shopTwoView
							.setText(((CommShop) item.commShopArray.get(i)).community_shop_name);
					//设置事件监听
					holder.imageTwo.setOnClickListener(clickListener);
				}

				if (shopCount == 2) {
					holder.imageThree.setImageResource(R.drawable.myc_more);
					holder.imageThree.setBackgroundResource(R.drawable.shape_comm_box);
					holder.shopThreeView.setText(context.getResources().getString(R.string.slider_more));
					holder.imageThree.setOnClickListener(clickListener);
				}
				break;
			case 2:
				if (image != null && !image.equals("null") && !image.equals("")) {
					String url = ImageUrlBuilder.build(image);
					holder.imageThree.setTag(url);
					imageLoader.load(image, holder.imageThree);
					holder.imageThree.setBackgroundResource(R.drawable.shape_comm_box);
					holder.shopThreeView
							.setText(((CommShop) item.commShopArray.get(i)).community_shop_name);
					//设置事件监听
					holder.imageThree.setOnClickListener(clickListener);
				}

				if (shopCount == 3) {
					holder.imageFour.setImageResource(R.drawable.myc_more);
					holder.imageFour.setBackgroundResource(R.drawable.shape_comm_box);
					holder.shopFourView.setText(context.getResources().getString(R.string.slider_more));
					holder.imageFour.setOnClickListener(clickListener);
				}
				break;
			case 3:
				if (image != null && !image.equals("null") && !image.equals("")) {
					String url = ImageUrlBuilder.build(image);
					holder.imageFour.setTag(url);
					imageLoader.load(image, holder.imageFour);
					holder.imageFour.setBackgroundResource(R.drawable.shape_comm_box);
					holder.shopFourView
							.setText(((CommShop) item.commShopArray.get(i)).community_shop_name);
					//设置事件监听
					holder.imageFour.setOnClickListener(clickListener);
				}

				// Reaching the fourth shop means there are four or more shops, so the fifth tile
				// always becomes the 'more' tile here.
				holder.imageMore.setImageResource(R.drawable.myc_more);
				holder.imageMore.setBackgroundResource(R.drawable.shape_comm_box);
				holder.shopMoreView.setText(context.getResources().getString(R.string.slider_more));
				holder.imageMore.setOnClickListener(clickListener);
				break;
			default:
				break;
			}
		}

		return convertView;
	}
	
	/**
	 * Receives tile clicks through CommunityItemClickListener; it is set from the constructor's
	 * handler argument.
	 */
	MessageHandler clickCallback = null;
}
