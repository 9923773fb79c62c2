/*
 * Holds six string fields: name, content, id, date, type and is_check.
 */
package com.norrenor.bean;

/**
 * 游戏结束的实体
 *
 */
public class GameEnd {
	public String name;
	public String content;
	public String id;
	public String date;
	public String type;
	public String is_check;
}
