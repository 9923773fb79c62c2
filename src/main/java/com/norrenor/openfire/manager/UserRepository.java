/*
 * Caches the roster as User objects. loadUsers rebuilds the list from the logged-in connection,
 * and getUser looks in the cache first and falls back to the live roster.
 */
package com.norrenor.openfire.manager;

import com.norrenor.openfire.bean.User;
import com.norrenor.openfire.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;

/**
 * The roster as Users: JID is the entry's bare JID, name its user part (the phone).
 */
public class UserRepository {
	private static List<User> users = new ArrayList<User>();

	/**
	 * Reloads the users from the connection's roster; none without a logged-in connection.
	 */
	public static synchronized void loadUsers(XMPPConnection connection) {
		List<User> list = new ArrayList<User>();
		if (connection != null && connection.isAuthenticated()) {
			for (RosterEntry entry : connection.getRoster().getEntries()) {
				list.add(toUser(entry));
			}
		}
		// The filled list replaces the old one in a single assignment, so a list already returned
		// by getUsers is never changed. Without an authenticated connection the cache becomes
		// empty.
		users = list;
	}

	public static List getUsers() {
		return users;
	}

	public static synchronized User getUser(String jid, XMPPConnection connection) {
		for (User user : users) {
			if (user.getJID().equals(jid)) {
				return user;
			}
		}
		if (connection != null && connection.isAuthenticated()) {
			RosterEntry entry = connection.getRoster().getEntry(jid);
			if (entry != null) {
				// A user found only in the roster is returned but not added to the cache.
				return toUser(entry);
			}
		}
		return null;
	}

	public static User findUser(String jid, XMPPConnection connection) {
		return getUser(jid, connection);
	}

	private static User toUser(RosterEntry entry) {
		User user = new User();
		user.setJID(entry.getUser());
		user.setName(StringUtil.getUsername(entry.getUser()));
		return user;
	}
}
