/*
 * Passes the whole current search text to the fragment's filterUsers on every change, typing and
 * deleting alike. Only onTextChanged does any work; the other two callbacks are empty.
 */
package com.norrenor.fragment;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Filters the friends list as the search text changes.
 */
class SearchTextWatcher implements TextWatcher {
    final FriendsListFragment fragment;

    SearchTextWatcher(FriendsListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        fragment.filterUsers(s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
