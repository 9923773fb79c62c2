/*
 * Holds a shop's name, image, goods count, address and URL as strings.
 */
package com.norrenor.bean;

/**
 * 社区商铺的内容
 *
 */
public class ShopArray {
	public String shop_name;
	public String shop_image;
	public String shop_goods_count;
	public String shop_address;
	public String shop_url;
}
