package com.norrenor.activity;

import android.os.Bundle;

import com.norrenor.R;
import com.norrenor.fragment.BaseFragment;
import com.norrenor.fragment.ChatManagerFragment;

/**
 * Container activity whose content frame holds ChatManagerFragment.
 */
public class ChatManagerActivity extends BaseFragmentActivity {
	private void showFragment(BaseFragment f) {
		android.support.v4.app.w ft = e().a();
		ft.b(R.id.framelayout_chat_manager_content_activity, f);
		ft.a((String) null);
		// fade transition
		ft.a(4099);
		ft.b();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_chat_manager_main);

		// This runs on every creation, including recreation from a saved state.
		showFragment(ChatManagerFragment.newInstance());
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
