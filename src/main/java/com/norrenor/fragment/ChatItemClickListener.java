/*
 * Click handler for rows of the recent-chat list that opens a chat for the tapped row.
 */
package com.norrenor.fragment;

import android.view.View;

import com.norrenor.R;
import com.norrenor.openfire.bean.ChartHisBean;

class ChatItemClickListener implements View.OnClickListener {
    final RecentChatFragment fragment;

    ChatItemClickListener(RecentChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // The ChartHisBean comes from the tag on the row's content view, so the adapter must set
        // it there.
        fragment.openChat((ChartHisBean) view.findViewById(R.id.tv_recent_char_adapter_item_content)
                .getTag());
    }
}
