/*
 * Paged chat-history screen for the jid and nickname in the intent. initView counts the stored
 * messages for the jid, derives the page count and loads page currentPage in sorted order. It
 * wires the previous, next and delete buttons to listener objects that share this activity's
 * package-visible fields, such as currentPage, totalPages and historyAdapter. With no jid in the
 * intent, none of the views are bound.
 */
package com.norrenor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrenor.R;
import com.norrenor.openfire.bean.User;
import com.norrenor.openfire.manager.ChatHistoryManager;
import com.norrenor.openfire.manager.UserRepository;
import com.norrenor.openfire.manager.XmppConnectionManager;
import com.norrenor.util.AppState;

import java.util.Collections;
import java.util.List;

public class ChatHistoryActivity extends BaseFragmentActivity {
	
	private RelativeLayout titleBack;
	private TextView titleText;
	private ImageView prevButton;
	private ImageView nextButton;
	TextView pageEditText;
	private Button deleteButton;
	private TextView totalPagesText;
	
    /**
     * Messages per page, used both for the page count and for each load.
     */
    int pageSize = 10;
    User chatUser;
    int totalPages;
    String nickname;
    int currentPage = 1;
	String jid;

	List historyList;
	private ListView historyListView;
	HistoryAdapter historyAdapter;
	ChatHistoryManager messageDao;
	private int totalCount;
	
	private View.OnClickListener nextListener = new NextPageListener(this);
	private View.OnClickListener prevListener = new PrevPageListener(this);
	private View.OnClickListener deleteListener = new ClearHistoryListener(this);
	
	private void initView() {
		jid = getIntent().getStringExtra("jid");
		nickname = getIntent().getStringExtra("to");
		if (jid!=null) {
			messageDao = ChatHistoryManager.getInstance(appContext);

			titleBack = (RelativeLayout) findViewById(R.id.title_back);
			titleBack.setOnClickListener(new FinishListener(this));
			titleText = (TextView)findViewById(R.id.ivTitleName);
			
			chatUser = UserRepository.getUser(jid, XmppConnectionManager.getInstance().getConnection());
			
			String chatTitle = String.format(getResources().getString(R.string.chat_his_with_sb), nickname);
			titleText.setText(chatTitle);
			
		    totalCount = ChatHistoryManager.getInstance(appContext).getMessageCount(jid);
			// Ceiling division: 25 messages give (25+9)/10 = 3 pages, 20 give 2, and 0 give 0.
			totalPages = (totalCount + pageSize -1)/ pageSize;
			
			prevButton = (ImageView)findViewById(R.id.imageViewLeft);
			nextButton = (ImageView)findViewById(R.id.imageViewRight);
			pageEditText = (TextView)findViewById(R.id.editTextPage);
			pageEditText.setText(currentPage+"");
			nextButton.setOnClickListener(nextListener);
			prevButton.setOnClickListener(prevListener);
			
			totalPagesText = (TextView)findViewById(R.id.textViewPage);
			totalPagesText.setText(totalPages+"");
			
			deleteButton = (Button)findViewById(R.id.buttonDelete);
			deleteButton.setOnClickListener(deleteListener);
			
			historyListView = (ListView)findViewById(R.id.listViewHistory);

			historyList = messageDao.loadMessages(jid, currentPage, pageSize);
			// The adapter is created and set only when the page holds messages, so historyAdapter
			// stays null for an empty history.
			if (historyList!=null&&historyList.size()>0) {
				Collections.sort(historyList);
				historyAdapter = new HistoryAdapter(this, appContext, historyList);
				historyListView.setAdapter(historyAdapter);
			}

		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chathistory);
		initView();

	}

	/**
	 * Back-key mode 12 makes onBackPressed finish this screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		/******** update requestType **********/
		AppState.requestType = 12;
	}

}
