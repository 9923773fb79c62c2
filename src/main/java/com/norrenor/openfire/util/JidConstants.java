package com.norrenor.openfire.util;

/**
 * "@" plus the XMPP service name: a phone plus the suffix is a user's bare JID. Both are set
 * when XmppConnectionManager creates the connection for the configured service.
 */
public class JidConstants {
	public static String JID_SUFFIX = "";
	public static String DOMAIN_SUFFIX = "";
}
