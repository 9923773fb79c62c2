/*
 * Intro screen for the shake game. It marks the shared request state as 19 and routes its three
 * buttons to the game, the rules page or back. The game and rules pages both replace the content
 * of the games activity's frame layout.
 */
package com.norrenor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrenor.R;
import com.norrenor.util.AppState;

/**
 * 摇一摇活动介绍页面 
 * */
public class ShakeFragment extends BaseFragment implements View.OnClickListener{
	private View rootView;
	
	public static ShakeFragment newInstance(){
		return new ShakeFragment();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//标示当前进入摇奖游戏
		AppState.requestType = 19;
		rootView = inflater.inflate(R.layout.shake, null);
		rootView.findViewById(R.id.games_start_shake).setOnClickListener(this);
		rootView.findViewById(R.id.games_shake_types).setOnClickListener(this);
		rootView.findViewById(R.id.back_img_view_top_layout_shake).setOnClickListener(this);
		return rootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		
		case R.id.games_start_shake:
			// A null order id and activity code start the game in its plain mode, which queries
			// counts with request 23 and draws with request 25.
			replaceFragment(R.id.framelayout_games_activity, activity, ShakeGameFragment.newInstance(null, null));
			break;
			
		case R.id.games_shake_types:
			replaceFragment(R.id.framelayout_games_activity, activity, ShakeRulesFragment.newInstance());
			break;
			
		case R.id.back_img_view_top_layout_shake:
			activity.onBackPressed();
			break;
			
		default:break;
		}
	}
	
}
