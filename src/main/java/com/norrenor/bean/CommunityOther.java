/*
 * Holds a community's name, URL and shop count, with the count stored as a string.
 */
package com.norrenor.bean;

/**
 * 社区名称、地址和数量
 *
 */
public class CommunityOther {
	public String community_name;
	public String community_url;
	public String community_shop_count;
}
