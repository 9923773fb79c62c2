package com.norrenor.callback;

import android.os.Message;

/**
 * 
 * @ClassName MessageHandler
 * @Description 处理handler 消息的回调接口
 */
public interface MessageHandler {

	/**
	 * Called with the state before and after each change.
	 */
	public void onStateChanged(int oldState, int currentState);

	public Object handleMessage(int currentState, Message msg);

}
