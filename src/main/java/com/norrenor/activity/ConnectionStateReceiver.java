/*
 * Receives broadcasts for MejustActivity and, for the reconnect-state action, passes its boolean
 * extra to showReconnectState. The two roster actions, the system-message action and any other
 * action cause nothing here.
 */
package com.norrenor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
* 连接状态广播接收者
*/
class ConnectionStateReceiver extends BroadcastReceiver {
	final MejustActivity activity;

	ConnectionStateReceiver(MejustActivity activity) {
		this.activity = activity;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"roster.subscribe".equals(action) && !"roster.newmessage".equals(action)) {
			if ("action_reconnect_state".equals(action)) {
				// A missing extra is read as false.
				boolean reconnectState = intent.getBooleanExtra("reconnect_state", false);
				activity.showReconnectState(reconnectState);
			} else if ("action_sys_msg".equals(action)) {
			}
		}

	}
}
