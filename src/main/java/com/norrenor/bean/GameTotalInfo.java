/*
 * Holds seven string fields of game parameters, with numbers kept as unparsed text.
 */
package com.norrenor.bean;

/**
 * 游戏初始内容参数
 *
 */
public class GameTotalInfo {
	public String number;
	public String flag;
	public String tk;
	public String is_last;
	public String p;
	public String num;
	public String error_big;
}
