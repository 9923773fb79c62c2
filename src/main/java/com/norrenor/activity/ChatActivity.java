/*
 * One-to-one XMPP chat screen for the jid passed in the intent. onCreate sets up the image loader
 * and opens a Smack Chat with that jid, finishing at once when no jid is given. onResume reloads
 * the first page of stored messages, registers a receiver for new-message broadcasts, marks the
 * jid as read, and shows the history header only when stored messages exist. Sending goes through
 * sendMessage, which transmits the text, appends it to messageList, stores it and refreshes the
 * adapter.
 */
package com.norrenor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrenor.R;
import com.norrenor.image.FileUtils;
import com.norrenor.image.ImageLoader;
import com.norrenor.image.ImageLoaderImpl;
import com.norrenor.openfire.bean.IMMessage;
import com.norrenor.openfire.bean.User;
import com.norrenor.openfire.manager.ChatHistoryManager;
import com.norrenor.openfire.manager.NoticeManager;
import com.norrenor.openfire.manager.UserRepository;
import com.norrenor.openfire.manager.XmppConnectionManager;
import com.norrenor.openfire.util.JidUtils;
import com.norrenor.util.AppState;
import com.norrenor.util.DateUtil;
import com.norrenor.util.DeviceUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

/**
 * 发送消息模块
 * 
 */
public class ChatActivity extends BaseFragmentActivity implements View.OnClickListener {

	private ListView chatListView;
	private ChatAdapter chatAdapter = null;
	EditText contentEditText = null;
	private ImageView sendButton = null;
	/**
	 * Number of messages loaded on each resume, requested as page 1 from ChatHistoryManager.
	 */
	private static int messageLimit = 10;
	private TextView titleTextView;
	private View headerView;
	private int messageCount;
	private Button historyButton;
	protected String chatJid;
	protected String chatImgUrl;
	String chatNickname;
	User chatUser;
	private String chatTitle;
	private Chat chatSession = null;

	/**
	 * Replaced by a freshly loaded list on each resume and then appended to by sendMessage.
	 */
	List messageList = null;
	public ImageLoader imageLoader = null;

	private View.OnClickListener historyClickListener = new HistoryClickListener(this);

	void onIncomingMessage(IMMessage msg) {
		
	}

	private BroadcastReceiver messageReceiver = new ChatReceiver(this);

	void refreshAdapter(List list) {
		chatAdapter.setMessages(list);
	}
	
	/**
	 * Stamps the message with the current time, to the millisecond, as the immessage.time property
	 * and sends it through chatSession, then records the same text and time as an IMMessage of
	 * type 1 with the participant as fromSubJid. An XMPPException from sending propagates before
	 * anything is stored or shown.
	 */
	final void sendMessage(String text) throws XMPPException {
		String time = DateUtil.formatCalendar(Calendar.getInstance(), 
				"yyyy-MM-dd HH:mm:ss SSS");

		// 发送消息包
		Message msg = new Message();
		msg.setProperty("immessage.time", time);
		msg.setBody(text);
		chatSession.sendMessage(msg);

		// 显示到自己的聊天窗口上
		IMMessage chatMsg = new IMMessage();
		chatMsg.setMsgType(1);
		chatMsg.setFromSubJid(chatSession.getParticipant());
		chatMsg.setContent(text);
		chatMsg.setTime(time);
		messageList.add(chatMsg);

		// 保存自己的聊天消息到数据库
		ChatHistoryManager.getInstance(appContext).saveMessage(chatMsg);

		// update ui
		refreshAdapter(messageList);
	}

	private void initViews() {
		findViewById(R.id.title_back).setOnClickListener(this);

		titleTextView = (TextView)findViewById(R.id.to_chat_name);
		// The title falls back from the roster name to the JID, or to the user part of chatJid
		// when no user is found; a non-empty nickname from the intent wins over both.
		chatUser = UserRepository.getUser(chatJid, XmppConnectionManager.getInstance().getConnection());
		if (chatUser==null) {
			chatTitle = JidUtils.getUsername(chatJid);
		}else{
			chatTitle = chatUser.getName()==null?chatUser.getJID():chatUser.getName();
		}
		titleTextView.setText(chatNickname == null || chatNickname.length() == 0 ? chatTitle : chatNickname);

		chatListView = (ListView) findViewById(R.id.chat_list);
		chatListView.setCacheColorHint(0);
		
		// At this point in onCreate the list is still null, because it is loaded in onResume,
		// which then passes it to the adapter through setMessages.
		chatAdapter = new ChatAdapter(this, this,
				getMessageList(), chatListView, imageLoader, chatImgUrl);

		
		headerView = View.inflate(appContext, R.layout.chatlistheader, null);
		historyButton = (Button)headerView.findViewById(R.id.buttonChatHistory);
		historyButton.setOnClickListener(historyClickListener);
		
		// The header is added before setAdapter, as ListView requires on older platforms.
		chatListView.addHeaderView(headerView);
		
		chatListView.setAdapter(chatAdapter);

		contentEditText = (EditText) findViewById(R.id.chat_content);
		sendButton = (ImageView) findViewById(R.id.chat_sendbtn);
		
		sendButton.setOnClickListener(new SendClickListener(this));
		
	}

	private List getMessageList() {
		return messageList;
	}
	
	/**
	 * Does nothing when no view has focus, since the window token comes from the focused view.
	 */
	public void hideKeyboard() {
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager != null && getCurrentFocus() != null) {
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.title_back:
			ChatActivity.this.finish();
			break;

		default:
			break;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_chat_main);

		DeviceUtil.initScreenSize(ChatActivity.this);
		int defaultRequstSize = 0;
		// The larger screen side becomes the request size of the image loader; for example,
		// 1080x1920 gives 1920.
		defaultRequstSize = AppState.screenHeight > AppState.screenWidth ? AppState.screenHeight
				: AppState.screenWidth;
		// default product picture
		imageLoader = new ImageLoaderImpl(appContext, defaultRequstSize);
		imageLoader.setDiskCacheDir(FileUtils.getDirectory(ChatActivity.this,
				"norrenor"));
		imageLoader.setCacheEnabled(false);
		imageLoader.setLoadingImage(R.drawable.default_picture);
		
		chatJid = getIntent().getStringExtra("jid");
		chatNickname = getIntent().getStringExtra("to");
		chatImgUrl = getIntent().getStringExtra("imgURL");

		// A chat session is created only when a jid is present.
		if (chatJid!=null) {
			chatSession = XmppConnectionManager.getInstance().getConnection().getChatManager()
					.createChat(chatJid, null);
			initViews();
		} else {
			// Without a jid there is no one to chat with and no views to resume.
			finish();
		}
		
	}

	@Override
	protected void onPause() {
		// Unregisters the receiver registered in onResume, so the two calls stay paired across
		// each pause and resume.
		unregisterReceiver(messageReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Back-key mode 10 makes onBackPressed finish this screen.
		AppState.requestType = 10;

		messageList = ChatHistoryManager.getInstance(appContext)
				.loadMessages(chatJid, 1, messageLimit);

		if (messageList!=null&&messageList.size()>0) {
			// The list is sorted by the natural ordering of IMMessage before it is displayed.
			Collections.sort(messageList);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("roster.newmessage");
		registerReceiver(messageReceiver, filter);
		// 清空未读消息
		NoticeManager.getInstance(appContext).
				markRead(chatJid, Integer.valueOf(0));
		super.onResume();
		
		// The header holding the history button is hidden when no stored messages exist for this
		// jid.
		messageCount = ChatHistoryManager.getInstance(appContext).getMessageCount(chatJid);
		if (messageCount<=0) {
			headerView.setVisibility(View.GONE);
		}else{
			headerView.setVisibility(View.VISIBLE);
		}
		// Hands the newly loaded list to the adapter built in initViews.
		chatAdapter.setMessages(getMessageList());
	}

}
