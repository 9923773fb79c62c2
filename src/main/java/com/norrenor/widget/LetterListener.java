package com.norrenor.widget;

/**
 * Told the letter the finger is on when it moves along a SideBar.
 */
public interface LetterListener {
	void onLetterChanged(String s);
}
