/*
 * Lazily creates one shared instance that holds the connection last passed to setConnection;
 * getInstance is synchronized, so concurrent first calls get the same instance.
 */
package com.norrenor.openfire.manager;

import android.content.Context;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Keeps the connection that has logged in.
 */
public class XmppManager {
	private static XmppManager instance;

	private XMPPConnection connection;

	public static synchronized XmppManager getInstance(Context context) {
		if (instance == null) {
			instance = new XmppManager();
		}
		return instance;
	}

	public void setConnection(XMPPConnection connection) {
		this.connection = connection;
	}
}
