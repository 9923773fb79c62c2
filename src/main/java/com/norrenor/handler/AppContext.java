package com.norrenor.handler;

import android.os.Message;

import com.norrenor.application.NorreNorApp;
import com.norrenor.callback.MessageHandler;
import com.norrenor.request.ShopRequestTask;

import org.json.JSONObject;

/**
 * A positive what is a request of that type, run on a ShopRequestTask; a reply (-N, or -100 on
 * failure) goes back to the callback as N.
 */
public class AppContext extends ResultHandler {
	private final MessageHandler callback;

	public AppContext(MessageHandler callback, NorreNorApp app) {
		this.callback = callback;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what > 0) {
			ShopRequestTask task = new ShopRequestTask(this);
			task.requestType = msg.what;
			if (msg.obj instanceof JSONObject)
				task.params = (JSONObject) msg.obj;
			task.start();
		} else {
			callback.handleMessage(-msg.what, msg);
		}
	}
}
