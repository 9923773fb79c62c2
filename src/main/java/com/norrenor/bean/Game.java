/*
 * Pairs a GameTotalInfo with a raw, untyped list of questions.
 */
package com.norrenor.bean;

import java.util.ArrayList;

public class Game {
    public GameTotalInfo gameTotalInfo;
    public ArrayList gameQuestions;
}
