/*
 * Scrolls the friends list to the first row of the section for the touched side-bar letter, found
 * by the adapter from its first character; a result of -1 leaves the list where it is.
 */
package com.norrenor.fragment;

import com.norrenor.widget.LetterListener;

class LetterChangeListener implements LetterListener {
    final FriendsListFragment fragment;

    LetterChangeListener(FriendsListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLetterChanged(String s) {
        int position = fragment.adapter.getPositionForSection(s.charAt(0));
        if (position != -1) {
            fragment.listView.setSelection(position);
        }
    }
}
