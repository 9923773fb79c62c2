/*
 * Abstract base activity that attaches a right-side MenuDrawer behind the content, using the drag
 * mode each subclass returns from getDragMode. It sizes the menu to three quarters of the screen
 * width and carries an int slider state through the saved instance bundle.
 */
package com.norrenor.activity;

import android.os.Bundle;
import android.view.View;

import com.norrenor.R;
import com.norrenor.util.AppState;
import com.norrenor.util.DeviceUtil;

import net.simonvt.menudrawer.MenuDrawer;

public abstract class BaseSlider extends BaseFragmentActivity {
	/**
	 * Restored from and saved to the bundle under the same key; nothing else in this class changes
	 * it.
	 */
	private int savedSliderState = 0;
	protected MenuDrawer menuDrawer;
	protected View menuView;
	protected int menuPosition = 0;

	protected abstract int getDragMode();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			savedSliderState = savedInstanceState.getInt("com.mejust.supplier.activity.BaseSlider");
		}
		/**
		 * 初始化menuDrager menu布局
		 */
		this.menuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, net.simonvt.menudrawer.Position.RIGHT, getDragMode());
		menuView = getLayoutInflater().inflate(R.layout.layout_slider_right_menu, null);
		menuDrawer.setMenuView(menuView);
		DeviceUtil.initScreenSize(this);
		// Integer math with the multiplication done first: a width of 1080 gives 3240/4 = 810, and
		// 1001 gives 3003/4 = 750.
		menuDrawer.setMenuSize(AppState.screenWidth * 3/4);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("com.mejust.supplier.activity.BaseSlider", savedSliderState);
	}

}
