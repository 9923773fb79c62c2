/*
 * Pairs a GameQuestionTotal with an untyped list of its options.
 */
package com.norrenor.bean;

import java.util.ArrayList;

/**
 * 游戏问题ArrayList的实体
 *
 */
public class GameQuestion {
	public GameQuestionTotal gameQuestionTotal;
	public ArrayList gameQuestionOptions;
}
