/*
 * Holds a head image, a nickname and a phone number as strings.
 */
package com.norrenor.bean;

public class ChatFriendsInfo {
	public String head_image;
	public String nickname;
	public String phone;
}
