/*
 * Binds Notice beans into notice rows: the title, the content, the time cut to its first 16
 * characters, and a marker that shows only for status 1. Recycled row views are reused and rebound
 * in full on each call. The content view is tagged with its Notice, so a listener holding only
 * that view can reach the row's notice.
 */
package com.norrenor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norrenor.R;
import com.norrenor.openfire.bean.Notice;

import java.util.List;

/**
 * Notices: title, content and time, new ones marked. The content view carries the Notice as its
 * tag.
 */
public class NoticeAdapter extends BaseAdapter {
	private final Context context;
	private List<Notice> notices;

	public NoticeAdapter(Context context, List<Notice> notices) {
		this.context = context;
		this.notices = notices;
	}

	public void setNoticeList(List<Notice> notices) {
		this.notices = notices;
	}

	@Override
	public int getCount() {
		return notices.size();
	}

	@Override
	public Object getItem(int position) {
		return notices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_notice_item, parent, false);
		}
		Notice notice = notices.get(position);
		((TextView) convertView.findViewById(R.id.new_title)).setText(notice.getTitle());
		TextView content = (TextView) convertView.findViewById(R.id.new_content);
		content.setText(notice.getContent());
		// The tag is replaced on every bind, so a recycled row never keeps the previous notice.
		content.setTag(notice);
		((TextView) convertView.findViewById(R.id.new_date)).setText(notice.getNoticeTime().substring(0, 16));
		// Status 1 shows the marker and any other value hides it; getStatus must not return null,
		// since intValue is called on it.
		convertView.findViewById(R.id.new_status).setVisibility(notice.getStatus().intValue() == 1 ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
