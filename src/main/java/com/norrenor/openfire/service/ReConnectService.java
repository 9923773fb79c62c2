package com.norrenor.openfire.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.norrenor.application.NorreNorApp;
import com.norrenor.openfire.manager.XmppConnectionManager;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

/**
 * Follows the connection: Smack reconnects and logs in again by itself after a drop; this
 * keeps app.isLoggedIn in step and broadcasts "action_reconnect_state" (extra
 * "reconnect_state") false on the drop and true once it is back.
 */
public class ReConnectService extends Service implements ConnectionListener {
	private XMPPConnection connection;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		XMPPConnection current = XmppConnectionManager.getInstance().getConnection();
		if (current != connection) {
			if (connection != null) {
				connection.removeConnectionListener(this);
			}
			connection = current;
			if (connection != null) {
				connection.addConnectionListener(this);
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (connection != null) {
			connection.removeConnectionListener(this);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void sendState(boolean connected) {
		((NorreNorApp) getApplication()).isLoggedIn = connected;
		Intent intent = new Intent("action_reconnect_state");
		intent.putExtra("reconnect_state", connected);
		sendBroadcast(intent);
	}

	public void connectionClosed() {
	}

	public void connectionClosedOnError(Exception e) {
		sendState(false);
	}

	public void reconnectingIn(int seconds) {
	}

	public void reconnectionSuccessful() {
		sendState(true);
	}

	public void reconnectionFailed(Exception e) {
	}
}
