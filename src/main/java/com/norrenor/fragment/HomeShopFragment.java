/*
 * Lists shops from the app's shared configuration and opens a tapped one in a web view through
 * ShopItemClickListener. The view is inflated with its container but not attached, filled by
 * ShopListAdapter with the inherited activity and image loader, then passed to the inherited
 * setListViewHeight. The lifecycle overrides only pass through to the base class.
 */
package com.norrenor.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.norrenor.R;
import com.norrenor.adapter.ShopListAdapter;

public class HomeShopFragment extends BaseFragment {
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_layout_home_shop_main, container, false);

		ListView listView = (ListView) rootView.findViewById(R.id.list_view_home_shop);
		// The adapter and the click listener both read app.mejustConfig.shopArray, so a change to
		// that list affects the rows and the tap targets alike.
		listView.setAdapter(new ShopListAdapter(activity, app.mejustConfig.shopArray, imageLoader));
		setListViewHeight(listView);

		listView.setOnItemClickListener(new ShopItemClickListener(this));
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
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
