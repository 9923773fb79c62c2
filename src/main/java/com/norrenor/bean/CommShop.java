/*
 * Holds one community shop's image, name and URL as strings.
 */
package com.norrenor.bean;

/**
 * 首页中社区商铺的内容
 *
 */
public class CommShop {
	public String community_shop_image;
	public String community_shop_name;
	public String community_shop_url;
}
