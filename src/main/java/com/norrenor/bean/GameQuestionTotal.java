/*
 * Holds a question's id, name, type, timeout and option id lists as strings.
 */
package com.norrenor.bean;

/**
 * 游戏题目和选项中的内容
 *
 */
public class GameQuestionTotal {
	public String true_option_ids;
	public String option_ids;
	public String type;
	public String id;
	public String name;
	public String timeout;
}
