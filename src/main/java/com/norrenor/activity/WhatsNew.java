/*
 * Shows a four-page first-run guide in a ViewPager with four indicator images. The start text on
 * the last page calls completeGuide. completeGuide sets "is_first" to false in "user_info" so that
 * StartAppActivity skips the guide next time, then opens WebViewActivity and closes.
 */
package com.norrenor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.norrenor.R;

import java.util.ArrayList;

public class WhatsNew extends BaseFragmentActivity implements View.OnClickListener {

	private ViewPager pager;
	ImageView pageIndicator0;
	ImageView pageIndicator1;
	ImageView pageIndicator2;
	ImageView pageIndicator3;

	private void completeGuide() {
		SharedPreferences preferences = getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		// commit writes synchronously, so the flag is saved before WebViewActivity starts.
		preferencesEditor.putBoolean("is_first", false);
		preferencesEditor.commit();
		Intent intent = new Intent();
		intent.setClass(this, WebViewActivity.class);
		this.startActivity(intent);
		this.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_view_start:
			this.completeGuide();
			break;

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_whatsnew_viewpager);
		pager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
		pager.setOnPageChangeListener(new PageChangeListener(this));

		pageIndicator0 = (ImageView) findViewById(R.id.page0);
		pageIndicator1 = (ImageView) findViewById(R.id.page1);
		pageIndicator2 = (ImageView) findViewById(R.id.page2);
		pageIndicator3 = (ImageView) findViewById(R.id.page3);

		LayoutInflater inflater = LayoutInflater.from(this);
		View view1 = inflater.inflate(R.layout.layout_whats1, null);
		View view2 = inflater.inflate(R.layout.layout_whats2, null);
		View view3 = inflater.inflate(R.layout.layout_whats3, null);
		View view4 = inflater.inflate(R.layout.layout_whats4, null);
		// Only the fourth page has this listener. Leaving the guide with Back does not clear
		// is_first, so the guide shows again on the next launch.
		view4.findViewById(R.id.text_view_start).setOnClickListener(this);

		ArrayList<View> views = new ArrayList<View>();
		views.add(view1);
		views.add(view2);
		views.add(view3);
		views.add(view4);		

		// The list order is the page order, from view1 on the first page to view4 on the last.
		WhatsNewPagerAdapter adapter = new WhatsNewPagerAdapter(this, views);
		pager.setAdapter(adapter);

	}

	/**
	 * Drops the pager and indicator references before the base teardown runs.
	 */
	@Override
	protected void onDestroy() {
		pager = null;
		pageIndicator0 = null;
		pageIndicator1 = null;
		pageIndicator2 = null;
		pageIndicator3 = null;
		super.onDestroy();
	}
}
