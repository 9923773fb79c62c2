/*
 * Fills recent-chat rows from ChartHisBean items: the nickname, the last message, its time trimmed
 * to 16 characters, and the head image through the inherited image loader. Every row view gets the
 * shared item click listener. That listener can read the row's bean from the content view's tag.
 * setChats and setItemClickListener both call notifyDataSetChanged, so visible rows rebind with
 * the new list or listener.
 */
package com.norrenor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrenor.R;
import com.norrenor.activity.BaseFragmentActivity;
import com.norrenor.image.ImageLoader;
import com.norrenor.openfire.bean.ChartHisBean;

import java.util.List;

/**
 * Recent chats: avatar, nickname, last message and its time. A row click goes to the item
 * click listener; the row's content view carries the ChartHisBean as its tag.
 */
public class RecentChatAdapter extends ImageListAdapter {
	private final BaseFragmentActivity activity;
	private List<ChartHisBean> chats;
	private View.OnClickListener itemClickListener;

	public RecentChatAdapter(BaseFragmentActivity activity, List<ChartHisBean> chats, ImageLoader imageLoader) {
		super(imageLoader);
		this.activity = activity;
		this.chats = chats;
	}

	public void setChats(List<ChartHisBean> chats) {
		this.chats = chats;
		notifyDataSetChanged();
	}

	public void setItemClickListener(View.OnClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return chats.size();
	}

	@Override
	public Object getItem(int position) {
		return chats.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_recent_chat_item, parent, false);
		}
		ChartHisBean bean = chats.get(position);
		((TextView) convertView.findViewById(R.id.tv_recent_chat_adapter_item_name)).setText(bean.getName());
		((TextView) convertView.findViewById(R.id.tv_recent_chat_adapter_item_time)).setText(bean.getTime().substring(0, 16));
		// The view id spells "char", not "chat", and must match the layout as written.
		TextView content = (TextView) convertView.findViewById(R.id.tv_recent_char_adapter_item_content);
		content.setText(bean.getContent());
		// The tag is set again on each bind so a recycled row carries its current bean for the
		// click listener.
		content.setTag(bean);
		// This runs on every bind, recycled rows included. With ImageLoaderImpl the view's latest
		// URL is recorded, so a slower earlier load for this view is not shown.
		imageLoader.displayImage(bean.getHeadImg(), (ImageView) convertView.findViewById(R.id.img_recent_chat_adapter_item_head));
		// The listener is reassigned on each bind, so rows pick up a listener set later; while it
		// is null, rows have no click handler.
		convertView.setOnClickListener(itemClickListener);
		return convertView;
	}
}
