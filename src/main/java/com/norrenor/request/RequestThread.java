/*
 * Runs one request on a worker thread: callers set params and requestType before start(), and
 * subclasses report back through the handler, results with a chosen what code and errors with what
 * -100.
 */
package com.norrenor.request;

import android.os.Message;

import com.norrenor.handler.ResultHandler;

import org.json.JSONObject;

public class RequestThread extends Thread {
	public JSONObject params = null;

	public ResultHandler handler = null;

	public int requestType = -1;

	public RequestThread(ResultHandler mhandler) {
		handler = mhandler;
		params = new JSONObject();
	}

	protected void sendResult(int what, Object content) {
		sendResult(what, content, 0, 0);
	}

	protected void sendResult(int what, Object content, int arg1, int arg2) {
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.obj = content;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.sendToTarget();
	}

	protected void sendError(String result) {
		if (result == null)
			result = "error";
		Message msg = handler.obtainMessage();
		msg.obj = result;
		// ShopRequestTask sends results under negated request types, so they never share this
		// error code.
		msg.what = -100;
		msg.sendToTarget();
	}

}
