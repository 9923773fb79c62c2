/*
 * Shows one system notice chosen by the "notice_id" intent extra. initViews loads the notice from
 * NoticeManager, sets its status to 0, and fills the title and content views. The back bar and the
 * delete button are handed to ResultCloseListener and DeleteNoticeListener.
 */
package com.norrenor.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrenor.R;
import com.norrenor.openfire.manager.NoticeManager;
import com.norrenor.openfire.bean.Notice;

public class SystemNoticeDetailActivity extends BaseFragmentActivity {

	private RelativeLayout titleBar;
	
	private TextView titleView;
	private TextView noticeTitleView;
	private TextView noticeContentView;
	private Button deleteButton;
	private Notice notice;
	String noticeId;

	private void initViews() {
		titleBar = (RelativeLayout) findViewById(R.id.title_back);
		titleBar.setOnClickListener(new ResultCloseListener(this));
		
		noticeId=getIntent().getStringExtra("notice_id");
		notice = NoticeManager.getInstance(appContext).getNotice(noticeId);
		// The status is written as soon as the screen opens, before any view is filled.
		NoticeManager.getInstance(appContext).setNoticeStatus(noticeId, Integer.valueOf(0));
		
		titleView = (TextView) findViewById(R.id.ivTitleName);
		titleView.setText(getResources().getString(R.string.check_sys_msg));
		noticeTitleView = (TextView) findViewById(R.id.notice_title);
		// notice is used without a null check, so the id from the intent must match a stored
		// notice.
		noticeTitleView.setText(notice.getTitle());
		noticeContentView=(TextView) findViewById(R.id.notice_content);
		noticeContentView.setText(notice.getContent());
		deleteButton=(Button) findViewById(R.id.buttonDelete);

		deleteButton.setOnClickListener(new DeleteNoticeListener(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sys_notice_detail);	
		initViews();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

}
