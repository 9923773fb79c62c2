package com.norrenor.callback;

import android.os.Message;

/**
 * 
 * @ClassName MessageHandler
 * @Description 处理handler 消息的回调接口
 */
public interface MessageHandler {

	/**
	 * Called with a list row's position and the id of the view tapped in that row.
	 */
	public void onStateChanged(int position, int viewId);

	public Object handleMessage(int requestType, Message msg);

}
