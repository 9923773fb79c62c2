/*
 * List adapter for the chat screen. Each row is inflated from the incoming or the outgoing layout
 * according to the message type, gets the peer's or the user's name, and gets an avatar through
 * the inherited imageLoader. setMessages swaps in a new list and scrolls to the newest row. The
 * activity's chatUser, chatJid and app fields supply the names and the user's own head image.
 */
package com.norrenor.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrenor.R;
import com.norrenor.adapter.ImageListAdapter;
import com.norrenor.image.ImageLoader;
import com.norrenor.openfire.bean.IMMessage;
import com.norrenor.openfire.util.StringUtil;

import java.util.List;

class ChatAdapter extends ImageListAdapter{
	final ChatActivity activity;
	private Context context;
	/**
	 * Raw list of IMMessage: getView casts each element, so an element of any other type fails
	 * there.
	 */
	private List messages;
	private LayoutInflater inflater;
	private ListView listView;
	private String headUrl;

	public ChatAdapter(ChatActivity activity,Context context,
			List messages, ListView listView,ImageLoader imageLoader,String headUrl){

		super(imageLoader);
		this.activity=activity;
		this.headUrl=headUrl;
		this.context=context;
		this.messages=messages;
		this.listView=listView;
	}

	/**
	 * Replaces the backing list, redraws the rows and jumps to the last row, so the newest message
	 * is the one in view.
	 */
	public void setMessages(List messages){
		this.messages=messages;
		notifyDataSetChanged();
		listView.setSelection(messages.size()-1);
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
	public View getView(int position, View convertView, ViewGroup parent){

		// A new row is inflated on every call, and convertView is not reused.
		View view = null;
		inflater=(LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		IMMessage msg=(IMMessage)messages.get(position);

		// Type 0 is a message from the peer and uses the incoming layout; every other value uses
		// the outgoing one.
		if(msg.getMsgType()==0){
			view=inflater.inflate(R.layout.formclient_chat_in, null);
		}else{
			view=inflater.inflate(R.layout.formclient_chat_out, null);
		}

		ImageView fromImage=(ImageView)view.findViewById(R.id.from_head);
		TextView userView=(TextView)view.findViewById(R.id.formclient_row_userid);
		TextView rowDate=(TextView)view.findViewById(R.id.formclient_row_date);
		TextView rowMsg=(TextView)view.findViewById(R.id.formclient_row_msg);

		if(msg.getMsgType()==0){

			// When there is no roster entry for the peer, the label falls back to the name that
			// StringUtil.getUsername derives from chatJid.
			if(activity.chatUser==null){
				userView.setText(StringUtil.getUsername(activity.chatJid));
			}else{
				userView.setText(activity.chatUser.getName());
			}

			imageLoader.displayImage(headUrl,fromImage);
		}else{
			// 我 means "me". The user's own rows show that label and the head image from the app's
			// user config.
			userView.setText("我");
			imageLoader.displayImage(activity.app.userConfig.head_image, fromImage);
		}
		rowDate.setText(msg.getTime());
		rowMsg.setText(msg.getContent());
		return view;
	}
}
