package com.norrenor.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.norrenor.R;
import com.norrenor.fragment.BaseFragment;
import com.norrenor.fragment.GameListFragment;

// 游戏中心
public class GamesActivity extends BaseFragmentActivity {

	/**
	 * Replaces the games container content with the given fragment. onCreate calls it once, with
	 * the game list, unless the fragments are restored from a saved state.
	 */
	private void showFragment(BaseFragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.framelayout_games_activity, fragment);
		transaction.addToBackStack(null);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_games_main);
		if (savedInstanceState == null) {
			showFragment(GameListFragment.newInstance());
		}
	}

}
