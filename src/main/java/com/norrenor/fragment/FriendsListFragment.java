/*
 * Friends tab: lists the user's XMPP contacts by nickname, sorted and grouped by the first pinyin
 * letter, with a letter side bar and a search box. On the first resume it loads the roster; while
 * logged in and holding no list, it sends request 15 with the contacts' names joined by commas.
 * The reply, an ArrayList of ChatFriendsInfo, reaches handleMessage, which turns it into User
 * objects and lets initView sort them and bind the list, side bar and search box. Search text goes
 * through SearchTextWatcher to filterUsers.
 */
package com.norrenor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norrenor.R;
import com.norrenor.activity.ChatActivity;
import com.norrenor.adapter.FriendsAdapter;
import com.norrenor.bean.ChatFriendsInfo;
import com.norrenor.openfire.bean.User;
import com.norrenor.openfire.manager.UserRepository;
import com.norrenor.openfire.manager.XmppConnectionManager;
import com.norrenor.openfire.util.JidConstants;
import com.norrenor.util.CharacterParser;
import com.norrenor.util.UserSortComparator;
import com.norrenor.widget.ClearEditText;
import com.norrenor.widget.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsListFragment extends BaseFragment implements View.OnClickListener {
    private View rootView = null;
    private ClearEditText mSearchEdit;
    private TextView letterToast;
    private SideBar sideBar;
    /**
     * Package-private, like adapter and userList, so LetterChangeListener and
     * FriendItemClickListener can reach them.
     */
    ListView listView;
    FriendsAdapter adapter;
    private CharacterParser characterParser;
    private UserSortComparator pinyinComparator;
    /**
     * Null until the first type-15 response. onResume() requests again while it is null or empty.
     */
    List userList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_layout_friends_list_main,
                null);
        return rootView;
    }

    @Override
    public Object handleMessage(int target, Message msg) {
        // Replies that arrive when no view has been created are dropped, since initView looks its
        // views up in rootView.
        if (rootView == null) {
            return null;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        switch (target) {
            // 15: 查询好友昵称
            case 15:
                // For type 15 obj must be an ArrayList of ChatFriendsInfo; any other type throws
                // ClassCastException at this cast.
                ArrayList friendInfoList = (ArrayList) msg.obj;
                List userList = convertToUsers(friendInfoList);
                initView(userList);
                break;
        }
        // The base class still gets every target, so a 100 shows the retry dialog.
        return super.handleMessage(target, msg);
    }

    @Override
    public void sendRequest(int requestType) {
        loadingDialog.show();
        // A fresh message per request, because super.sendRequest sends it and the queue takes it
        // over.
        sendMessage = handler.obtainMessage();
        requestParams = new JSONObject();
        try {
            switch (requestType) {
                case 15:
                    // The names are joined with commas and no trailing comma: users A, B and C
                    // give "A,B,C".
                    List list = UserRepository.getUsers();
                    int size = list.size();
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < size; i++) {
                        sb.append(((User) list.get(i)).getName());
                        if (i != size - 1) {
                            sb.append(",");
                        }
                    }
                    String queryString = sb.toString();
                    // With no users nothing is sent: the toast appears, the dialog closes and the
                    // method returns before super.sendRequest, so cachedMessage keeps the previous
                    // request.
                    if ("".equals(queryString) || queryString == null) {
                        app.showToast(getResources().getString(
                                R.string.tips_friends_is_null));
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        return;
                    }
                    requestParams.put("act", "query_nickname");
                    requestParams.put("phones", queryString);
                    break;
                default:
                    // Other types close the dialog but still reach super.sendRequest with an empty
                    // requestParams.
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

    /**
     * ChatActivity gets the friend's display name, JID and head image URL as extras.
     */
    protected void openChat(User user) {
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("to", user.getName());
        intent.putExtra("jid", user.getJID());
        intent.putExtra("imgURL", user.getHeadImg());
        startActivity(intent);
    }

    private List convertToUsers(ArrayList friendInfoList) {
        List<User> userList = new ArrayList<User>();
        User user;
        int size = friendInfoList.size();
        for (int i = 0; i < size; i++) {
            user = new User();
            user.setName(((ChatFriendsInfo) friendInfoList.get(i)).nickname);
            // The JID is the server's phone field with JidConstants.JID_SUFFIX appended; the list
            // keeps the server's order.
            user.setJID(((ChatFriendsInfo) friendInfoList.get(i)).phone.concat(JidConstants.JID_SUFFIX));

            user.setHeadImg(((ChatFriendsInfo) friendInfoList.get(i)).head_image);
            userList.add(user);
        }
        return userList;
    }

    /**
     * Makes loadUsers run only on the first onResume() of this instance.
     */
    private boolean hasLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hasLoaded) {
            UserRepository.loadUsers(XmppConnectionManager.getInstance().getConnection());
            hasLoaded = true;
        }
        // A reply with entries stops later resumes from asking again; an empty reply leaves
        // userList empty, so the next resume repeats the request.
        if (app.isLoggedIn && (userList == null || userList.size() == 0)) {
            sendRequest(15);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    private void initView(List userList) {
        // characterParser must be set here before assignSortLetters, which converts names with it.
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new UserSortComparator();
        sideBar = (SideBar) rootView.findViewById(R.id.sidrbar);
        letterToast = (TextView) rootView.findViewById(R.id.toast_dialog);
        sideBar.setTextView(letterToast);
        sideBar.setOnTouchingLetterChangedListener(new LetterChangeListener(this));

        listView = (ListView) rootView.findViewById(R.id.chat_friends_list_view);
        // The field now holds the converted list, which is sorted in place by UserSortComparator
        // before the adapter receives it.
        this.userList = assignSortLetters(userList);
        Collections.sort(this.userList, pinyinComparator);

        adapter = new FriendsAdapter(activity, this.userList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new FriendItemClickListener(this));

        mSearchEdit = (ClearEditText) rootView.findViewById(R.id.edit_text_friends_list);

        mSearchEdit.addTextChangedListener(new SearchTextWatcher(this));
    }

    /**
     * The sort letter is the upper-cased first pinyin letter: pinyin "zhang" gives "Z", a leading
     * digit or an empty pinyin gives "#".
     */
    private List assignSortLetters(List userList) {
        List<User> sortUserList = new ArrayList<User>();
        int size = userList.size();
        for (int i = 0; i < size; i++) {
            User user = (User) userList.get(i);
            String pinyin = characterParser.toPinyin(user.getName());
            String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "";
            if (sortString.matches("[A-Z]")) {
                user.setSortLetters(sortString.toUpperCase());
            } else {
                user.setSortLetters("#");
            }
            sortUserList.add(user);
        }
        return sortUserList;
    }


    @Override
    public void onClick(View v) {
        v.getId();
    }

    void filterUsers(String filterStr) {
        List<User> filterDateList = new ArrayList<User>();
        if (TextUtils.isEmpty(filterStr)) {
            // An empty filter restores the full userList itself, not a copy, so the sort below
            // reorders that list.
            filterDateList = userList;
        } else {
            filterDateList.clear();
            for (User user : (List<User>) userList) {
                String name = user.getName();
                // A user matches when the name contains the text or the name's pinyin starts with
                // it, both case-sensitive: "zh" matches a name whose pinyin is "zhangsan".
                if (name.indexOf(filterStr.toString()) != -1
                        || characterParser.toPinyin(name).startsWith(
                        filterStr.toString())) {
                    filterDateList.add(user);
                }
            }
        }
        Collections.sort(filterDateList, pinyinComparator);
        // The adapter gets the filtered list; userList itself keeps every friend.
        adapter.setUsers(filterDateList);
    }
}
