/*
 * Shows the friend info screen, with the title back view closing it. Each resume sets the shared
 * AppState.requestType to 11.
 */
package com.norrenor.activity;

import android.os.Bundle;
import android.widget.RelativeLayout;

import com.norrenor.R;
import com.norrenor.util.AppState;

//朋友信息Activity
public class FriendInfoActivity extends BaseFragmentActivity{

	//退出按钮
	private RelativeLayout titleBackView;
		
	//定义控件并初始化
	private void initTitleBack(){
	
		//获取控件实例对象
		titleBackView = (RelativeLayout)findViewById(R.id.title_back);
		//添加监听
		titleBackView.setOnClickListener(new CloseFriendInfoListener(FriendInfoActivity.this));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initTitleBack must follow setContentView, since title_back exists only in the inflated
		// layout.
		setContentView(R.layout.activity_layout_friend_info_main);
		
		//初始化退出
		initTitleBack();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//设置请求类型为11
		AppState.requestType = 11;
	}
}
