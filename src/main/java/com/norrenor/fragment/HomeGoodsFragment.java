/*
 * Fills a grid with the goods list from the app's shared config, giving the fragment's image
 * loader to the adapter. A tapped item opens through GoodsItemClickListener. The lifecycle
 * overrides only call the superclass.
 */
package com.norrenor.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrenor.R;
import com.norrenor.adapter.GoodsListAdapter;
import com.norrenor.widget.MyGridView;

public class HomeGoodsFragment extends BaseFragment {

	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated against the container with attachToRoot false, so the container's layout params
		// apply while the fragment manager does the attaching.
		rootView = inflater.inflate(R.layout.fragment_layout_home_goods_main,
				container, false);
		MyGridView goodsGridView = (MyGridView) rootView
				.findViewById(R.id.grid_view_home_goods_array);
		// goodsArray must be set before this view is built; both the adapter and the click
		// listener index it by position.
		goodsGridView.setAdapter(new GoodsListAdapter(activity, app.mejustConfig.goodsArray, imageLoader));
		goodsGridView.setOnItemClickListener(new GoodsItemClickListener(this));
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInsanceState) {
		super.onCreate(savedInsanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInsanceState) {
		super.onActivityCreated(savedInsanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
