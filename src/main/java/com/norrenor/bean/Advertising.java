/*
 * Holds an image URL and a jump URL as public strings.
 */
package com.norrenor.bean;

/**
 * 广告的放入
 *
 */
public class Advertising {
	public String image_url;
	public String jump_url;
}
