/*
 * Game picker screen. When its view is built it sets the shared request type to 17. Its click
 * targets swap the answer game or shake game fragment into the games frame, or go back.
 */
package com.norrenor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrenor.R;
import com.norrenor.util.AppState;

public class GameListFragment extends BaseFragment implements
		android.view.View.OnClickListener {

	private View rootView;

	public static GameListFragment newInstance() {
		return new GameListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Written in onCreateView, so it changes only when this view is rebuilt, not on each
		// resume as ForgetPasswordFragment does.
		AppState.requestType = 17;
		// With a null parent, the layout params on the layout's root element are not applied.
		rootView = inflater.inflate(R.layout.mejust_game_list, null);
		rootView.findViewById(R.id.mejust_answer_games_list_layout)
				.setOnClickListener(this);
		rootView.findViewById(R.id.mejust_shake_games_list_layout)
				.setOnClickListener(this);
		rootView.findViewById(R.id.back_img_view_top_layout_game_other)
				.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.mejust_answer_games_list_layout:
			replaceFragment(R.id.framelayout_games_activity, activity,
					GameAnswerFragment.newInstance());
			break;

		case R.id.mejust_shake_games_list_layout:
			replaceFragment(R.id.framelayout_games_activity, activity,
					ShakeFragment.newInstance());
			break;

		case R.id.back_img_view_top_layout_game_other:
			activity.onBackPressed();
			break;

		default:
			break;
		}
	}
}
