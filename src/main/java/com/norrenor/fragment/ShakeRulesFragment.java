/*
 * Static rules page for the shake game. On view creation it marks the shared request state as 20
 * and wires its back button to the host activity's onBackPressed; other view ids are ignored.
 */
package com.norrenor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrenor.R;
import com.norrenor.util.AppState;

/**
 * 摇一摇活动规则页
 * */
public class ShakeRulesFragment extends BaseFragment implements View.OnClickListener{
	private View rootView;
	public static ShakeRulesFragment newInstance(){
		return new ShakeRulesFragment();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//标示当前进入摇奖规则页面
		AppState.requestType = 20;
		// Inflated without a parent, so container layout params do not apply to the root view.
		rootView = inflater.inflate(R.layout.shake_rules, null);
		rootView.findViewById(R.id.back_img_view_top_layout_shake_rules).setOnClickListener(this);
		return rootView;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_img_view_top_layout_shake_rules:
			activity.onBackPressed();
			break;
		default:break;
		}
	}
}
