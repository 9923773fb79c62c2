/*
 * List adapter for one page of stored chat history. setMessages sorts a newly loaded page and
 * redraws it, and getView fills each row through a HistoryViewHolder. The page buttons load a page
 * and pass it in through setMessages.
 */
package com.norrenor.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norrenor.R;
import com.norrenor.openfire.bean.IMMessage;

import java.util.Collections;
import java.util.List;

class HistoryAdapter extends BaseAdapter{

	final ChatHistoryActivity activity;

	private Context context;
	private List messages;
	private LayoutInflater inflater;

	public HistoryAdapter(ChatHistoryActivity activity, Context context, List messages){

		this.activity=activity;
		this.context=context;
		this.messages=messages;
	}

	public void setMessages(List messages){
		// Sorts in place by natural order, so IMMessage must be Comparable, and the caller's own
		// list is reordered as well.
		Collections.sort(messages);
		this.messages=messages;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messages==null?0:messages.size();
	}

	@Override
	public Object getItem(int pos) {
		return messages.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		inflater=LayoutInflater.from(context);
		IMMessage msg=(IMMessage)messages.get(position);

		HistoryViewHolder holder;

		// A row is inflated only when no recycled view is offered. A recycled row carries its
		// holder as its tag, which avoids repeating the findViewById lookups.
		if(convertView==null){

			convertView=inflater.inflate(R.layout.chathistoryitem,null);

			holder=new HistoryViewHolder(this);
			holder.nameView=(TextView)convertView.findViewById(R.id.tvHistoryName);
			holder.timeView=(TextView)convertView.findViewById(R.id.tvHistoryTime);
			holder.contentView=(TextView)convertView.findViewById(R.id.tvMsgItem);
			convertView.setTag(holder);
		}else{
			holder=(HistoryViewHolder)convertView.getTag();
		}

		// Type 0 rows come from the peer and show the activity's nickname; all other rows show 我
		// ("me").
		if(msg.getMsgType()==0){
			if(activity.chatUser==null){
				holder.nameView.setText(activity.nickname);
			}else{
				holder.nameView.setText(activity.nickname);
			}
		}else{
			holder.nameView.setText("我");
		}
		// Shows the first 19 characters of the stored time. The string must be at least 19
		// characters long, or substring throws StringIndexOutOfBoundsException.
		holder.timeView.setText(msg.getTime().substring(0, 19));
		holder.contentView.setText(msg.getContent());
		return convertView;
	}
}
