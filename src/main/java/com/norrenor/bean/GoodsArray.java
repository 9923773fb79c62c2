/*
 * Holds one goods item's name, price, market price, image and URL.
 */
package com.norrenor.bean;

/**
 * 社区商铺中widgets商品的实体
 *
 */
public class GoodsArray {
	public String goods_name;
	public String goods_price;
	public String goods_market_price;
	public String goods_image;
	public String goods_url;
}
