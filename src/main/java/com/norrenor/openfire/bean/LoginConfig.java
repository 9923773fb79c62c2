/*
 * Mutable holder for the XMPP server address (host, port, service name), the account (username,
 * password) and the login flags. It only stores values and applies no defaults or checks. Until
 * set, the strings stay null, xmppPort stays 0 and every flag stays false.
 */
package com.norrenor.openfire.bean;

/**
 * XMPP server address and the user's account and login options.
 */
public class LoginConfig {
	private String xmppHost;
	/**
	 * Stays 0 until set, since no default port is filled in here.
	 */
	private int xmppPort;
	private String xmppServiceName;
	private String username;
	private String password;
	private boolean autoLogin;
	/**
	 * Stored exactly as given, like the other flags; what it changes depends on the code that
	 * reads it.
	 */
	private boolean novisible;
	private boolean remember;
	private boolean online;
	private boolean firstStart;

	public String getXmppHost() {
		return xmppHost;
	}

	public void setXmppHost(String xmppHost) {
		this.xmppHost = xmppHost;
	}

	public int getXmppPort() {
		return xmppPort;
	}

	public void setXmppPort(int xmppPort) {
		this.xmppPort = xmppPort;
	}

	public String getXmppServiceName() {
		return xmppServiceName;
	}

	public void setXmppServiceName(String xmppServiceName) {
		this.xmppServiceName = xmppServiceName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public boolean isNovisible() {
		return novisible;
	}

	public void setNovisible(boolean novisible) {
		this.novisible = novisible;
	}

	public boolean isRemember() {
		return remember;
	}

	public void setRemember(boolean remember) {
		this.remember = remember;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isFirstStart() {
		return firstStart;
	}

	public void setFirstStart(boolean firstStart) {
		this.firstStart = firstStart;
	}
}
