/*
 * Orders users by their sort letters for a contact list: "@" first, "#" last, and the others by
 * String.compareTo.
 */
package com.norrenor.util;

import com.norrenor.openfire.bean.User;

import java.util.Comparator;

/**
 * 
 * 联系人根据首字母排序
 * 
 * 
 */
public class UserSortComparator implements Comparator {

	/**
	 * Equal letters return 0 before the "@" and "#" checks, so two "#" users tie.
	 */
	public int compareUsers(User user, User usernow) {
		if (user.getSortLetters().equals(usernow.getSortLetters())) {
			return 0;
		} else if (user.getSortLetters().equals("@")
				|| usernow.getSortLetters().equals("#")) {
			return -1;
		} else if (user.getSortLetters().equals("#")
				|| usernow.getSortLetters().equals("@")) {
			return 1;
		} else {
			return user.getSortLetters().compareTo(usernow.getSortLetters());
		}
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		// Non-User arguments make the cast throw ClassCastException.
		return this.compareUsers((User) arg0, (User) arg1);
	}
}
