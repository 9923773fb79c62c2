/*
 * Hosts the login screen. onCreate places a new LoginFragment in the frame through showFragment,
 * which replaces the frame's content with a fade and records the step on the back stack.
 */
package com.norrenor.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.norrenor.R;
import com.norrenor.fragment.BaseFragment;
import com.norrenor.fragment.LoginFragment;

public class UserActivity extends BaseFragmentActivity {

    private void showFragment(BaseFragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.framelayout_user_content_activity, fragment);
        // Because of this back stack entry, the first Back press pops the fragment and leaves the
        // frame empty.
        ft.addToBackStack(null);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_layout_user_main);

        showFragment(LoginFragment.newInstance());

    }
}
