package com.norrenor.openfire.util;

import org.jivesoftware.smack.util.StringUtils;

public class StringUtil {

	/**
	 * The user part of a JID: "13800000001@host/res" gives "13800000001".
	 */
	public static String getUsername(String jid) {
		return StringUtils.parseName(jid);
	}
}
