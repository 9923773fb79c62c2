/*
 * Chat screen that switches between a recent-chat tab and a friends tab inside R.id.chat_content,
 * driven by the radio group through ShopTabSwitcher. Building the view also starts
 * UserRepository.loadUsers on the current XMPP connection, and the header buttons open
 * AddFriendsActivity or close the hosting activity.
 */
package com.norrenor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.norrenor.R;
import com.norrenor.activity.AddFriendsActivity;
import com.norrenor.adapter.ShopTabSwitcher;
import com.norrenor.openfire.manager.UserRepository;
import com.norrenor.openfire.manager.XmppConnectionManager;
import com.norrenor.util.AppState;

import java.util.ArrayList;
import java.util.List;

/**
 * 即时通讯聊天管理
 */
public class ChatManagerFragment extends BaseFragment implements View.OnClickListener {
    private View rootView = null;
    public List fragments = new ArrayList();
    private RadioGroup radioGroup;

    public static ChatManagerFragment newInstance() {
        return new ChatManagerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_layout_chat_manager_main, null);
        rootView.findViewById(R.id.back_img_view_top_layout_chat)
                .setOnClickListener(this);
        rootView.findViewById(R.id.layout_add_friends_chat_manager)
                .setOnClickListener(this);
        radioGroup = (RadioGroup) rootView.findViewById(R.id.radio_group_chat_manager);
        // setupTabs must follow the radioGroup lookup, since the switcher is given that group.
        setupTabs();
        // FriendsListFragment calls loadUsers too, on its first resume.
        UserRepository.loadUsers(XmppConnectionManager.getInstance().getConnection());
        return rootView;
    }

    private void setupTabs() {
        // Tab fragments are handed to ShopTabSwitcher in this order: recent chats, then friends.
        fragments.add(new RecentChatFragment());
        fragments.add(new FriendsListFragment());
        // activity is set by BaseFragment.onCreate, which the lifecycle runs before onCreateView.
        ShopTabSwitcher mNorreNorTabSwitcher = new ShopTabSwitcher(
                activity, fragments, R.id.chat_content, radioGroup);
        mNorreNorTabSwitcher.setOnTabSelectListener(new ChatTabChangeListener(this));

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume sets the shared AppState.requestType to 15, the same code both child tabs
        // use for their nickname query.
        AppState.requestType = 15;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.layout_add_friends_chat_manager:
                // Adding a friend opens a separate activity on top; this fragment stays beneath
                // it.
                Intent intent = new Intent(activity, AddFriendsActivity.class);
                activity.startActivity(intent);
                break;
            case R.id.back_img_view_top_layout_chat:
                // Back finishes the activity, not only this fragment.
                getActivity().finish();
                break;
            default:
                break;
        }
    }
}
