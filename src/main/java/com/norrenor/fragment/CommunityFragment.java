/*
 * Shows the community list from the app's shared config in a list view and opens community or shop
 * pages in WebViewActivity, passing url and name extras. A row click opens that community's own
 * page through CommunityItemClickListener. onStateChanged takes a row index as key and a shop
 * image id as tag. Each of the four shop slots opens the shop at that slot when the row has one,
 * and otherwise falls back to the community page. The more button always opens the community page.
 */
package com.norrenor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.norrenor.R;
import com.norrenor.activity.WebViewActivity;
import com.norrenor.adapter.CommunityListAdapter;

public class CommunityFragment extends BaseFragment {

	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with attachToRoot false, so the fragment manager attaches the view to the
		// container itself.
		rootView = inflater.inflate(
				R.layout.fragment_layout_home_community_main, container, false);
		ListView listView = (ListView) rootView
				.findViewById(R.id.list_view_community_home);
		// The adapter receives this fragment together with the shared communityArray, the same
		// list that onStateChanged and the row listener index by position.
		listView.setAdapter(new CommunityListAdapter(this, activity,
				app.mejustConfig.communityArray, imageLoader));
		setListViewHeight(listView);
		listView.setOnItemClickListener(new CommunityItemClickListener(this));
		return rootView;
	}

	/**
	 * Example: key 2 with tag image_view_comm_shop_two opens commShopArray.get(1) of row 2 when
	 * that row has at least two shops, and otherwise opens row 2's community page.
	 */
	@Override
	public void onStateChanged(int key, int tag) {
		Intent intent;
		switch (tag) {
		// Each slot checks that the size is greater than its slot index before calling get, so a
		// row with fewer shops never reads past commShopArray.
		case R.id.image_view_comm_shop_one:
			if (app.mejustConfig.communityArray.get(key).commShopArray.size() > 0) {
				intent = new Intent(activity, WebViewActivity.class);
				intent.putExtra("url",
						app.mejustConfig.communityArray.get(key).commShopArray.get(0).community_shop_url);
				intent.putExtra("name",
						app.mejustConfig.communityArray.get(key).commShopArray.get(0).community_shop_name);
				activity.startActivity(intent);
			} else {
				intent = new Intent(activity, WebViewActivity.class);
				intent.putExtra("url", app.mejustConfig.communityArray.get(key).communityOther.community_url);
				intent.putExtra("name",
						app.mejustConfig.communityArray.get(key).communityOther.community_name);
				activity.startActivity(intent);
			}
			break;

		case R.id.image_view_comm_shop_two:
			if (app.mejustConfig.communityArray.get(key).commShopArray.size() > 1) {
				intent = new Intent(activity, WebViewActivity.class);
				intent.putExtra("url",
						app.mejustConfig.communityArray.get(key).commShopArray.get(1).community_shop_url);
				intent.putExtra("name",
						app.mejustConfig.communityArray.get(key).commShopArray.get(1).community_shop_name);
				activity.startActivity(intent);
			} else {
				intent = new Intent(activity, WebViewActivity.class);
				intent.putExtra("url", app.mejustConfig.communityArray.get(key).communityOther.community_url);
				intent.putExtra("name",
						app.mejustConfig.communityArray.get(key).communityOther.community_name);
				activity.startActivity(intent);
			}
			break;

		case R.id.image_view_comm_shop_three:
			if (app.mejustConfig.communityArray.get(key).commShopArray.size() > 2) {
				intent = new Intent(activity, WebViewActivity.class);
				intent.putExtra("url",
						app.mejustConfig.communityArray.get(key).commShopArray.get(2).community_shop_url);
				intent.putExtra("name",
						app.mejustConfig.communityArray.get(key).commShopArray.get(2).community_shop_name);
				activity.startActivity(intent);
			} else {
				intent = new Intent(activity, WebViewActivity.class);
				intent.putExtra("url", app.mejustConfig.communityArray.get(key).communityOther.community_url);
				intent.putExtra("name",
						app.mejustConfig.communityArray.get(key).communityOther.community_name);
				activity.startActivity(intent);
			}
			break;

		case R.id.image_view_comm_shop_four:
			if (app.mejustConfig.communityArray.get(key).commShopArray.size() > 3) {
				intent = new Intent(activity, WebViewActivity.class);
				intent.putExtra("url",
						app.mejustConfig.communityArray.get(key).commShopArray.get(3).community_shop_url);
				intent.putExtra("name",
						app.mejustConfig.communityArray.get(key).commShopArray.get(3).community_shop_name);
				activity.startActivity(intent);
			} else {
				intent = new Intent(activity, WebViewActivity.class);
				intent.putExtra("url", app.mejustConfig.communityArray.get(key).communityOther.community_url);
				intent.putExtra("name",
						app.mejustConfig.communityArray.get(key).communityOther.community_name);
				activity.startActivity(intent);
			}
			break;

		// Opens the community page however many shops the row has.
		case R.id.image_view_comm_shop_more:
			intent = new Intent(activity, WebViewActivity.class);
			intent.putExtra("url", app.mejustConfig.communityArray.get(key).communityOther.community_url);
			intent.putExtra("name", app.mejustConfig.communityArray.get(key).communityOther.community_name);
			activity.startActivity(intent);
			break;

		default:
			break;
		}
		// The superclass handler runs after the switch, including for tags that match no case.
		super.onStateChanged(key, tag);
	}

	/**
	 * The lifecycle overrides below only delegate to BaseFragment and add no behaviour.
	 */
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
