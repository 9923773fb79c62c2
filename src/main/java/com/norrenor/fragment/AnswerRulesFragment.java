/*
 * Shows a static rules screen whose only behavior is a back button; newInstance returns a new
 * instance and the view is rebuilt on each onCreateView.
 */
package com.norrenor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrenor.R;

/**
 * 问答规则页面
 * 
 */
public class AnswerRulesFragment extends BaseFragment{
	private View rootView;

	public static AnswerRulesFragment newInstance() {
		return new AnswerRulesFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so layout params from a container are not applied to the root
		// view.
		rootView = inflater.inflate(R.layout.answer_rules, null);
		rootView.findViewById(R.id.back_img_view_top_layout_answer_rules).setOnClickListener(new BackButtonListener(this));
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
