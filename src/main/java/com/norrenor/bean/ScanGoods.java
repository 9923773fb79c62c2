/*
 * Holds one scanned item's supplier, name, price, stock, image, URL and id, all as strings.
 */
package com.norrenor.bean;

/**
 * 
 * 扫码查询商品返回的实体
 *
 */
public class ScanGoods {
	public String supplier_name;
	public String goods_name;
	public String goods_price;
	public String goods_stock;
	public String goods_img;
	public String goods_url;
	public String goods_id;
}
