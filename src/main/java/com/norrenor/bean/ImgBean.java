/*
 * Holds three image URL strings: image_url, goods_thumb and goods_img.
 */
package com.norrenor.bean;

public class ImgBean {
	public String image_url;
	public String goods_thumb;
	public String goods_img;
}
