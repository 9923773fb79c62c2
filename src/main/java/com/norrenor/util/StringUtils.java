/*
 * Static string transforms, plus extraction of the user_sessionid value from a cookie header.
 */
package com.norrenor.util;

public class StringUtils {

	public static String shiftChars(String str) {

		// Drops the first and last characters, then shifts each default-charset byte: 'A'..'z'
		// goes down by 1 (by 5 at index 0, adding 58 when it falls below 'A'), and lower bytes go
		// up by 1. Example: "xBCx" gives "wB".
		str = str.substring(1, str.length() - 1);

		byte[] array = str.getBytes();
		int len = array.length;
		for (int i = 0; i < len; i++) {

			if (array[i] >= 'A' && array[i] <= 'z') {

				if ((i == 0) || (i == len)) {

					array[i] = (byte) (array[i] - 5);

				} else {
					array[i] = (byte) (array[i] - 1);
				}

				if (array[i] < 'A') {

					array[i] = (byte) (array[i] + 58);
				} else {
					array[i] = (byte) (array[i]);
				}

			} else if (array[i] < 'A' && array[i] != -128) {

				array[i] = (byte) (array[i] + 1);

			} else if (array[i] > 'z' && array[i] != 127) {

				array[i] = (byte) (array[i] - 1);
			}
		}

		return new String(array);
	}

	public static String swapSegments(String str) {

		StringBuffer sb = new StringBuffer(str);

		int len = sb.length();

		// Swaps the three characters at 3..5 with those at len-8..len-6; "abcdefghijklmn" becomes
		// "abcghidefjklmn".
		String a = sb.substring(3, 6);

		String b = sb.substring(len - 8, len - 5);

		sb.replace(3, 6, b);
		sb.replace(len - 8, len - 5, a);

		return sb.toString();
	}

	public static String removeChars(String str) {

		StringBuffer sb = new StringBuffer(str);

		int len = sb.length();

		sb.delete(1, 2).delete(len - 4, len - 3).delete(2, 3)
				.delete(len - 9, len - 8).delete(3, 4).delete(len - 14, len - 13)
				.delete(4, 5);

		return sb.toString();
	}
	
	public static String getSessionId(String cookie){
		String sessionkey="user_sessionid=";
		// A null cookie throws; "a=1; user_sessionid=abc; b=2" yields "abc".
		int index = cookie.indexOf(sessionkey);
		if (index < 0)
			return null;
		int begin = index + sessionkey.length();
		String sessionid = cookie.substring(begin);
		if (sessionid.contains(";")) {
			int end = cookie.indexOf(";", begin);
			sessionid = cookie.substring(begin, end);
		}
		return sessionid ;
	}
}
