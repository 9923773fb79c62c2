/*
 * Holds an image URL and a jump URL as plain public strings.
 */
package com.norrenor.bean;

public class AdvertiseArray {
	public String image_url;
	public String jump_url;
}
