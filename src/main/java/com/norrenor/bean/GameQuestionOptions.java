/*
 * Holds one option's answer text and flag as strings.
 */
package com.norrenor.bean;

/** 
 * 游戏问题选项中内容
 *  
 */
public class GameQuestionOptions {
	public String answer_option;
	public String flag;
}
