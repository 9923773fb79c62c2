/*
 * Shows notices of type SYS_MSG from NoticeManager in a ListView, sorting them each time
 * refreshNotices reloads the list. A friend request is answered through a dialog whose accept and
 * reject listeners get the sender and the notice, and sendSubscription sends the chosen presence
 * type to an address over the shared XMPP connection. The options menu clears all notices, logs
 * out to the login screen, or returns home.
 */
package com.norrenor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.norrenor.R;
import com.norrenor.adapter.NoticeAdapter;
import com.norrenor.openfire.bean.Notice;
import com.norrenor.openfire.manager.NoticeManager;
import com.norrenor.openfire.manager.XmppConnectionManager;
import com.norrenor.util.AppState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

/**
 * Lists friend requests and system notices (types up to 2). Its receiver is registered only between onResume and onPause.
 */
public class MyNoticeActivity extends BaseFragmentActivity {

	private RelativeLayout titleBackView;
	
	private NoticeManager noticeManager;
	//私有变量初始
	private ListView noticeList=null;
	
	private NoticeAdapter noticeAdapter=null;
	//设置初值
	List notices=new ArrayList();
	
	private NoticeReceiver noticeReceiver=null;
	
	/**
	 * Shows a confirm dialog naming the sender; the listeners take the sender and the notice to
	 * act on the choice.
	 */
	void processNotice(final Notice notice){

		final String from=notice.getFrom();
		new AlertDialog.Builder(MyNoticeActivity.this)
		.setMessage(from+"请求添加您为好友")
		.setTitle("提示")
		.setPositiveButton("添加", new AcceptFriendListener(MyNoticeActivity.this,from,notice))
		.setNegativeButton("拒绝", new RejectFriendListener(MyNoticeActivity.this,from,notice))
		.show();
		
	}
	
	// 通知列表点击监听
	private AdapterView.OnItemClickListener itemClickListener = new NoticeItemClickListener(MyNoticeActivity.this);
	
	// 初始化视图
	private void initViews() {
		titleBackView = (RelativeLayout)findViewById(R.id.title_back);
		titleBackView.setOnClickListener(new FinishClickListener(MyNoticeActivity.this));
		
		// Created once here. onResume and onPause register and unregister it, so it must exist
		// before the first resume.
		noticeReceiver=new NoticeReceiver(MyNoticeActivity.this);
		noticeList = (ListView)findViewById(R.id.my_notice_list);
		noticeManager=NoticeManager.getInstance(appContext);
		// The first load is shown unsorted; only refreshNotices sorts.
		notices = noticeManager.getNoticeListByType(Notice.SYS_MSG);
		noticeAdapter = new NoticeAdapter(appContext, notices);
		noticeList.setAdapter(noticeAdapter);
		noticeList.setOnItemClickListener(itemClickListener);
	}
	
	// 刷新订阅列表
	final void refreshNotices() {
		notices = noticeManager.getNoticeListByType(Notice.SYS_MSG);
		// Sorting relies on the notices being Comparable.
		Collections.sort(notices);
		noticeAdapter.setNoticeList(notices);
		noticeAdapter.notifyDataSetChanged();
	}

	// 客户端回复
	protected void sendSubscription(Presence.Type type,String to){
		Presence msg=new Presence(type);
		
		msg.setTo(to);
		
		// Needs a live connection from XmppConnectionManager to send the packet.
		XmppConnectionManager.getInstance().getConnection().sendPacket(msg);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 triggers a reload, and the request code is not checked.
		switch (resultCode) {
		case 1:
			refreshNotices();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_notice);
		initViews();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.my_notice_menu, menu);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_clearall:
			NoticeManager.getInstance(appContext).clearAll();//清除所有通知
			refreshNotices();//刷新通知列表
			
			break;
		case R.id.menu_relogin:
			// Relogin turns off remembered login and drops the saved password before opening the
			// login screen and closing this one.
			SharedPreferences preferences = getSharedPreferences("user_info", MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("remember" ,false);//不保存登陆的状态
			editor.remove("user_psd");//清除保存的密码
			editor.commit();//完成设置
			Intent intent = new Intent();
			intent.setClass(appContext, UserActivity.class);//进入登陆界面
			startActivity(intent);
			finish();//终止订阅界面
			break;
		case R.id.menu_exit:
			handleBackToHome();//返回主页面
			break;
		default:
			break;
		}

		// Every item, even an unknown one, is reported as handled.
		return true;
	}
	
	@Override
	protected void onPause() {
		unregisterReceiver(noticeReceiver);//解绑
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("roster.subscribe");
		filter.addAction("action_sys_msg");
		registerReceiver(noticeReceiver, filter);
		super.onResume();
		
		// Set after super.onResume, on each return to this screen.
		AppState.requestType = 14;//设置请求类型为14
	}
	
		
	
}
