/*
 * Tab-change callback given to ShopTabSwitcher by ChatManagerFragment; onTabSelected does nothing,
 * so switching tabs runs no extra code.
 */
package com.norrenor.fragment;

import android.widget.RadioGroup;

import com.norrenor.adapter.ShopTabSelectListener;

class ChatTabChangeListener extends
        ShopTabSelectListener {
    final ChatManagerFragment fragment;

    ChatTabChangeListener(ChatManagerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTabSelected(RadioGroup group, int checkedId, int currentId) {

    }

}
