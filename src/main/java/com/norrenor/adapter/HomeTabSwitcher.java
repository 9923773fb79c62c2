/*
 * Switches fragments in one container as a radio group's buttons are checked; the button at child
 * index i selects list fragment i. onCheckedChanged pauses the current fragment, resumes or adds
 * the chosen one, has showFragment show it and hide the rest, then recolors the buttons.
 * currentIndex starts at 0, and only showFragment changes it.
 */
package com.norrenor.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norrenor.R;

import java.util.List;

public class HomeTabSwitcher implements RadioGroup.OnCheckedChangeListener{

    private List fragments;
    private RadioGroup radioGroup;
    private FragmentActivity activity;
    private int currentIndex;
    private int containerId;
    private HomeTabSelectListener listener;

    public HomeTabSwitcher(FragmentActivity fragmentActivity, List list,
    		int container, RadioGroup group) {
        fragments = list;
		radioGroup = group;
		activity = fragmentActivity;
		containerId = container;
		
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        
        // Only fragment 0 is added up front; the others are added the first time their tab is
        // checked. commitAllowingStateLoss lets this commit proceed after the activity state is
        // saved.
        transaction.add(containerId,(Fragment) fragments.get(0));
        
        
        transaction.commitAllowingStateLoss();
        radioGroup.setOnCheckedChangeListener(this);
    }
    
    /**
     * Commits one transaction per fragment, showing the selected one and hiding every other, then
     * records the selection in currentIndex.
     */
    private void showFragment(int selectedTabIndex) {
            for (int i = 0; i < fragments.size(); i++) {
            	Fragment fragment = (Fragment) fragments.get(i);
            	FragmentTransaction transaction = animatedTransaction(selectedTabIndex);
                if (selectedTabIndex == i) {
                	transaction.show(fragment);
                } else {
                	transaction.hide(fragment);
                }
                transaction.commit();
            }
            currentIndex = selectedTabIndex;
    }

    private  FragmentTransaction animatedTransaction(int nowIndex) {
    	FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

    	if (nowIndex > currentIndex) {
    		transaction.setCustomAnimations(
    				R.anim.anim_in,
    				R.anim.anim_out);
    	} else {
    		transaction.setCustomAnimations(R.anim.anim_in,
                  R.anim.anim_out);
    	}
    	return transaction;
    }

    public Fragment getCurrentFragment() {
            return (Fragment) fragments.get(currentIndex);
    }

	public void setOnTabSelectListener(HomeTabSelectListener listener) {
		this.listener = listener;
	}
    
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		FragmentTransaction transaction;
		for(int i = 0;i<radioGroup.getChildCount();i++){
			RadioButton rb = (RadioButton) radioGroup.getChildAt(i);
			if(rb.getId() == checkedId){
				Fragment fragment = (Fragment) fragments.get(i);
				transaction = animatedTransaction(i);
                
                
                // getCurrentFragment must run before showFragment, which moves currentIndex to the
                // new tab. Each child is cast to RadioButton, so the group must hold only radio
                // buttons.
                getCurrentFragment().onPause();
                if (fragment.isAdded()) {
                        fragment.onResume();
                } else {
                        
                	transaction.add(containerId, fragment);
                }
                showFragment(i);
                
                transaction.commit();
                if(listener!=null){
                	listener.onTabSelected(group,checkedId,i);
                }
                // The checked button gets home_top_text_color as its background and white text;
                // every other button gets a white background and black text.
                rb.setBackgroundColor(activity.getResources().getColor(R.color.home_top_text_color));
                rb.setTextColor(activity.getResources().getColor(R.color.TextColorWhite));
			}
			else{
				rb.setBackgroundColor(activity.getResources().getColor(R.color.TextColorWhite));
				rb.setTextColor(activity.getResources().getColor(R.color.TextColorBlack));
			}
		}
	}

}
