package com.norrenor.openfire.util;

public class JidUtils {

	/**
	 * The user part of a JID, as StringUtil.getUsername.
	 */
	public static String getUsername(String jid) {
		return StringUtil.getUsername(jid);
	}
}
