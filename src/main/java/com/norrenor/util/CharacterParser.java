package com.norrenor.util;

import java.io.UnsupportedEncodingException;

/**
 * Spells a name for sorting and searching: each Chinese character becomes the initial of its
 * pinyin (found from its GB2312 code, whose first level is ordered by pinyin), other characters
 * stay as they are. "张三" gives "zs", "Tom" stays "Tom".
 */
public class CharacterParser {
	private static final CharacterParser instance = new CharacterParser();

	/** GB2312 codes where each initial's characters begin, for the letters in LETTERS. */
	private static final int[] STARTS = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1,
			0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6,
			0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA };
	private static final String LETTERS = "abcdefghjklmnopqrstwxyz";

	public static CharacterParser getInstance() {
		return instance;
	}

	public String toPinyin(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			sb.append(initial(text.charAt(i)));
		}
		return sb.toString();
	}

	private char initial(char c) {
		if (c < 0x80) {
			return c;
		}
		byte[] bytes;
		try {
			bytes = String.valueOf(c).getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			return c;
		}
		if (bytes.length < 2) {
			return c;
		}
		int code = ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
		if (code < STARTS[0] || code >= STARTS[STARTS.length - 1]) {
			return c;
		}
		int i = 0;
		while (code >= STARTS[i + 1]) {
			i++;
		}
		return LETTERS.charAt(i);
	}
}
