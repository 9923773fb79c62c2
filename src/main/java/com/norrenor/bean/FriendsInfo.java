/*
 * Holds a contact's name, phone and status, all as strings.
 */
package com.norrenor.bean;

/**
 * 通讯录朋友的内容实体
 *
 */
public class FriendsInfo {
	public String contact_name;
	public String contact_phone;
	public String contact_status;
}
