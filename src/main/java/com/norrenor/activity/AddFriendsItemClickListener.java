/*
 * Handles a tap on a row of the add-friends list. The tapped FriendsInfo is read from the
 * activity's adapter by position. A contact whose status is "2" gets a friend request; any other
 * contact gets an SMS compose screen prefilled with a fixed text and the configured download page.
 */
package com.norrenor.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.norrenor.bean.FriendsInfo;

class AddFriendsItemClickListener implements AdapterView.OnItemClickListener {
    
    /**
     * Kept so the listener can reach the adapter, the app config and startActivity when a row is
     * clicked.
     */
    final AddFriendsActivity activity;
    
    AddFriendsItemClickListener(AddFriendsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        FriendsInfo contact = (FriendsInfo) activity.adapter.getItem(position);
        // The constant is compared first, so a null contact_status falls into the invite branch
        // instead of throwing.
        if ("2".equals(contact.contact_status)) {
            activity.sendFriendRequest(contact.contact_phone, contact.contact_phone, "friends");
        } else {
            // invite... send sms link.
            Uri uri = Uri.parse("smsto:" + contact.contact_phone);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            StringBuilder smS = new StringBuilder();
            smS.append("\u6674\u79be\uFF0C\u6211\u7684\u751F\u6D3B\u7BA1\u5BB6\uFF0C\u751F\u6D3B\u7528\u54C1\u9001\u8D27\u4E0A\u95E8\uFF0C\u8FD8\u66F4\u4FBF\u5B9C\uFF0C\u63A8\u8350\u4F60\u7528\u4E00\u4E0B\u3002\u4E0B\u8F7D\u5730\u5740\uFF1A");
            smS.append(activity.app.mejustConfig.mejustOther.mejust_download_page);
            intent.putExtra("sms_body", smS.toString());
            activity.startActivity(intent);
        }
    }
}
