/*
 * Hosts a single ChatManagerFragment, which showFragment places into the chat manager frame
 * layout.
 */
package com.norrenor.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.norrenor.R;
import com.norrenor.fragment.BaseFragment;
import com.norrenor.fragment.ChatManagerFragment;

public class ChatManagerActivity extends BaseFragmentActivity {
	/**
	 * Replaces whatever fragment is in the frame with a fade and adds the change to the back
	 * stack, so when back handling reaches the default case it pops this transaction first.
	 */
	private void showFragment(BaseFragment f) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.framelayout_chat_manager_content_activity, f);
		ft.addToBackStack(null);
		// fade transition
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_chat_manager_main);

		// On recreation from a saved state the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			showFragment(ChatManagerFragment.newInstance());
		}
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
