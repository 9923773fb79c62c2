/*
 * Holds a login result as strings: the session id, user name, last IP and time, XMPP host, port
 * and service name, and a set of page URLs. Many of its fields share names with fields of
 * UserConfig and MejustOther.
 */
package com.norrenor.bean;

/**
 * 登陆信息实体
 *
 */
public class UserInfo {
	
	public String user_sessionid;
	
	public String user_name;
	
	public String last_ip;
	
	public String last_time;
	
	public String open_psd;
	
	public String is_open;
	
	public String user_id;
	
	public String xmpp_host;
	
	/**
	 * Stored as text, so it must be parsed before use as a port number.
	 */
	public String xmpp_port;
	
	public String xmpp_service_name;
	
	public String url_shop_collect;
	
	public String url_goods_collect;
	
	public String url_user_center;
	
	public String url_newest_goods;
	
	public String url_search_shop_list;
	
	public String url_wei_shop;
	
	public String url_goods_info;
	
	public String url_community;
	
	public String url_search_goods_list;
	
	public String url_mejust_shop;
	
	public String url_self_order_list;
	
	public String url_supplier_download_android;
	
	public String url_search_community_list;
	
	public String url_suround_shop_list;
}
