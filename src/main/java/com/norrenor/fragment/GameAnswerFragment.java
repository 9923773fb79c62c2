/*
 * Entry screen of the answer game. When its view is built it sets the shared request type to 18.
 * Its three click targets start GameAnswerAction, swap AnswerRulesFragment into the games frame,
 * or go back.
 */
package com.norrenor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrenor.R;
import com.norrenor.activity.GameAnswerAction;
import com.norrenor.util.AppState;

public class GameAnswerFragment extends BaseFragment implements
		android.view.View.OnClickListener {

	private View rootView;

	public static GameAnswerFragment newInstance() {
		return new GameAnswerFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Written in onCreateView rather than onResume, so coming back from GameAnswerAction does
		// not set it again.
		AppState.requestType = 18;
		// Inflated with a null parent, so the layout params on the layout's root element are not
		// applied.
		rootView = inflater.inflate(R.layout.answer_fragment, null);
		rootView.findViewById(R.id.games_start_answer).setOnClickListener(this);
		rootView.findViewById(R.id.games_question_types).setOnClickListener(
				this);
		rootView.findViewById(R.id.back_img_view_top_layout_answer)
				.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInsanceState) {
		super.onCreate(savedInsanceState);
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.games_start_answer:
			intent = new Intent(activity, GameAnswerAction.class);
			activity.startActivity(intent);
			break;

		case R.id.games_question_types:
			replaceFragment(R.id.framelayout_games_activity, activity,
					AnswerRulesFragment.newInstance());
			break;

		case R.id.back_img_view_top_layout_answer:
			activity.onBackPressed();
			break;

		default:
			break;
		}
	}

}
