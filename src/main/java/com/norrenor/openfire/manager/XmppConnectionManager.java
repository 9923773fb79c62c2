package com.norrenor.openfire.manager;

import com.norrenor.openfire.bean.LoginConfig;
import com.norrenor.openfire.util.JidConstants;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * Holds the one XMPP connection. connect only creates it for the configured server (no
 * network I/O: LoginTask connects later on its worker thread). The collectors are made with the
 * connection, so that messages the server flushes right after login (offline messages) wait for
 * the IM services instead of being lost.
 */
public class XmppConnectionManager {
	private static XmppConnectionManager instance = new XmppConnectionManager();

	private XMPPConnection connection;
	private PacketCollector chatCollector;
	private PacketCollector subscribeCollector;
	private PacketCollector systemCollector;

	public static XmppConnectionManager getInstance() {
		return instance;
	}

	public XMPPConnection getConnection() {
		return connection;
	}

	public synchronized XMPPConnection connect(LoginConfig config) {
		disconnect();
		JidConstants.JID_SUFFIX = "@" + config.getXmppServiceName();
		JidConstants.DOMAIN_SUFFIX = JidConstants.JID_SUFFIX;
		// friend requests go to the user (IMContactService) instead of being accepted silently
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
		connection = new XMPPConnection(new ConnectionConfiguration(
				config.getXmppHost(), config.getXmppPort(), config.getXmppServiceName()));
		chatCollector = connection.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		subscribeCollector = connection.createPacketCollector(new AndFilter(
				new PacketTypeFilter(Presence.class), new PresenceTypeFilter(Presence.Type.subscribe)));
		systemCollector = connection.createPacketCollector(new OrFilter(
				new MessageTypeFilter(Message.Type.normal), new MessageTypeFilter(Message.Type.headline)));
		return connection;
	}

	public synchronized void disconnect() {
		if (connection != null) {
			chatCollector.cancel();
			subscribeCollector.cancel();
			systemCollector.cancel();
			connection.disconnect();
			connection = null;
		}
	}

	public PacketCollector getChatCollector() {
		return chatCollector;
	}

	public PacketCollector getSubscribeCollector() {
		return subscribeCollector;
	}

	public PacketCollector getSystemCollector() {
		return systemCollector;
	}

	private static class PresenceTypeFilter implements PacketFilter {
		private final Presence.Type type;

		PresenceTypeFilter(Presence.Type type) {
			this.type = type;
		}

		public boolean accept(Packet packet) {
			return ((Presence) packet).getType() == type;
		}
	}
}
