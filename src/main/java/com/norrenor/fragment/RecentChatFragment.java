/*
 * Recent-chats tab: every resume reads the local chat history, resolves each sender through
 * UserRepository and asks the server, with request 15, for the nicknames of those phones.
 * convertToChatHistory matches the reply to the history beans by phone, filling name and head
 * image, and updateList shows only the matched beans. Tapping a row goes through
 * ChatItemClickListener to openChat, which starts ChatActivity.
 */
package com.norrenor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.norrenor.R;
import com.norrenor.activity.ChatActivity;
import com.norrenor.activity.UserActivity;
import com.norrenor.adapter.RecentChatAdapter;
import com.norrenor.bean.ChatFriendsInfo;
import com.norrenor.openfire.bean.ChartHisBean;
import com.norrenor.openfire.bean.User;
import com.norrenor.openfire.manager.ChatHistoryManager;
import com.norrenor.openfire.manager.UserRepository;
import com.norrenor.openfire.manager.XmppConnectionManager;
import com.norrenor.openfire.util.JidConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 最近聊天消息
 */
public class RecentChatFragment extends BaseFragment implements View.OnClickListener {
    private View rootView = null;
    private ListView listView = null;
    private RecentChatAdapter chatAdapter = null;
    private List chatHistoryList;
    /**
     * One listener instance is shared by every row; the adapter receives it in updateList.
     */
    private View.OnClickListener itemClickListener = new ChatItemClickListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_layout_chat_list_main, null);
        return rootView;
    }

    @Override
    public Object handleMessage(int target, Message msg) {
        // Replies before the view exists are dropped, because updateList needs rootView.
        if (rootView == null) {
            return null;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        switch (target) {
            // 15: 查询聊天对象昵称
            case 15:
                ArrayList friendInfoList = (ArrayList) msg.obj;
                // convertToChatHistory reads the chatHistoryList field set by the latest
                // sendRequest(15), so a reply is matched against the most recent history.
                List chatHistoryList = convertToChatHistory(friendInfoList);
                updateList(chatHistoryList);
                break;
        }
        return super.handleMessage(target, msg);
    }

    @Override
    public void sendRequest(int requestType) {
        loadingDialog.show();
        sendMessage = handler.obtainMessage();
        requestParams = new JSONObject();
        try {
            switch (requestType) {
                case 15:
                    // The field is replaced on each request and must stay until the reply arrives.
                    chatHistoryList = ChatHistoryManager.getInstance(activity).getChatHistory();
                    int size = chatHistoryList.size();
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < size; i++) {
                        String phone = ((ChartHisBean) chatHistoryList.get(i)).getFrom();
                        // An unknown sender gets a new User whose JID and name are the sender text
                        // itself.
                        User user = UserRepository.findUser(phone,
                                XmppConnectionManager.getInstance().getConnection());
                        if (user == null) {
                            user = new User();
                            user.setJID(phone);
                            user.setName(phone);
                        }
                        ((ChartHisBean) chatHistoryList.get(i)).setPhone(user.getName().replace(
                                JidConstants.JID_SUFFIX, ""));
                        // The phone saved on the bean above is the name without
                        // JidConstants.JID_SUFFIX; convertToChatHistory compares the server's
                        // phone field against it.
                        sb.append(user.getName());
                        if (i != size - 1) {
                            sb.append(",");
                        }
                    }

                    // The suffix is removed from the whole joined text, so the query lists bare
                    // names separated by commas.
                    String queryString = sb.toString().replace(JidConstants.JID_SUFFIX, "");
                    // An empty history sends nothing: a toast shows R.string.app_name, the dialog
                    // closes and the list is not updated.
                    if ("".equals(queryString) || queryString == null) {
                        app.showToast(getResources().getString(R.string.app_name));
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        return;
                    }

                    requestParams.put("act", "query_nickname");
                    requestParams.put("phones", queryString);
                    break;
                default:
                    // Other types close the dialog and send an empty requestParams.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.sendRequest(requestType);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    protected void openChat(ChartHisBean chartHisBean) {

        Intent intent = new Intent(activity, ChatActivity.class);
        // The history bean's sender becomes the jid extra, with its name and head image as the
        // other extras.
        intent.putExtra("to", chartHisBean.getName());
        intent.putExtra("jid", chartHisBean.getFrom());
        intent.putExtra("imgURL", chartHisBean.getHeadImg());
        startActivity(intent);
    }

    private List convertToChatHistory(ArrayList friendInfoList) {


        List<ChartHisBean> chartHisBeanList = new ArrayList<ChartHisBean>();
        int size = friendInfoList.size();
        for (int i = 0; i < size; i++) {

            // For each reply entry the first bean with an equal phone is taken; beans with no
            // reply entry are left out and the result follows reply order. Reply [p1, p2] over
            // history [p2, p3, p1] gives [bean p1, bean p2].
            for (int j = 0; j < chatHistoryList.size(); j++) {

                if (((ChatFriendsInfo) friendInfoList.get(i)).phone.equals(((ChartHisBean) chatHistoryList.get(j)).getPhone())) {
                    ChartHisBean chartHisBean = (ChartHisBean) chatHistoryList.get(j);
                    // The bean is updated in place, so the same object also stays in
                    // chatHistoryList.
                    chartHisBean.setName(((ChatFriendsInfo) friendInfoList.get(i)).nickname);
                    chartHisBean.setHeadImg(((ChatFriendsInfo) friendInfoList.get(i)).head_image);
                    chartHisBeanList.add(chartHisBean);
                    break;
                }
            }

        }
        return chartHisBeanList;
    }

    /**
     * The first call creates the adapter over this.chatHistoryList, and later calls refill it (a new
     * list after each sendRequest(15)) and hand it to the adapter. Clearing before addAll is safe
     * because the argument is a separate list.
     */
    private void updateList(List chatHistoryList) {
        if (chatAdapter == null) {
            // The ListView is looked up only once, together with creating the adapter; later calls
            // reuse both.
            listView = (ListView) rootView.findViewById(R.id.chat_chat_list_view);
            this.chatHistoryList.clear();
            this.chatHistoryList.addAll(chatHistoryList);
            chatAdapter = new RecentChatAdapter(activity, this.chatHistoryList, imageLoader);
            listView.setAdapter(chatAdapter);
            chatAdapter.setItemClickListener(itemClickListener);
        } else {
            this.chatHistoryList.clear();
            this.chatHistoryList.addAll(chatHistoryList);
            chatAdapter.setChats(this.chatHistoryList);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike the friends tab, this requests on every resume, so the list is rebuilt each time
        // the tab returns.
        sendRequest(15);
    }


    @Override
    public void onClick(View v) {
        // Without user config the click opens UserActivity; otherwise it does nothing.
        if (app.userConfig == null) {
            startActivity(new Intent(activity, UserActivity.class));
        }
    }
}
