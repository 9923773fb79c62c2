/*
 * Holds a user's session id, name, last login IP and time, and URLs for collections, the user
 * center, cart and orders, all as strings; NorreNorApp keeps one instance in userConfig.
 */
package com.norrenor.bean;

/**
 * 用户账户配置实体
 *
 */
public class UserConfig {
	public String head_image;
	public String user_id;
	public String user_sessionid;
	public String user_name;
	public String last_ip;
	public String last_time;
	public String open_psd;
	public String is_open;
	public String url_shop_collect;
	public String url_goods_collect;
	public String url_user_center;
	public String url_self_cart_list;
	public String url_self_order_list;
}
