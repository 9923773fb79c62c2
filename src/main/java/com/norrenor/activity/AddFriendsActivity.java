package com.norrenor.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.norrenor.R;
import com.norrenor.adapter.FriendsListAdapter;
import com.norrenor.openfire.manager.XmppConnectionManager;
import com.norrenor.openfire.util.JidConstants;
import com.norrenor.util.AppState;
import com.norrenor.widget.LoadingDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Add friends from the phone's contacts: the server tells which contacts use the app (status
 * "2", offered "添加", a friend request) and which do not ("邀请", an SMS invitation).
 */
public class AddFriendsActivity extends BaseFragmentActivity {
	FriendsListAdapter adapter;
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_add_friends_main);
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		loadingDialog = app.createLoadingDialog(this);
		sendRequest(14);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppState.requestType = 16;
	}

	@Override
	public Object handleMessage(int requestType, Message msg) {
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if (requestType == 14) {
			adapter = new FriendsListAdapter(this, (List) msg.obj);
			ListView listView = (ListView) findViewById(R.id.list_view_add_friends);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AddFriendsItemClickListener(this));
			return null;
		}
		return super.handleMessage(requestType, msg);
	}

	/**
	 * Asks the server which of the phone's contacts use the app: act "contact_list", the
	 * contacts' "phones" and "names", each joined by ",".
	 */
	@Override
	public void sendRequest(int requestType) {
		loadingDialog.show();
		outMessage = handler.obtainMessage();
		jsonData = new JSONObject();
		StringBuilder phones = new StringBuilder();
		StringBuilder names = new StringBuilder();
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (phones.length() > 0) {
					phones.append(",");
					names.append(",");
				}
				names.append(cursor.getString(0).replace(",", " "));
				phones.append(cursor.getString(1).replaceAll("[^0-9+]", ""));
			}
			cursor.close();
		}
		try {
			jsonData.put("act", "contact_list");
			jsonData.put("phones", phones.toString());
			jsonData.put("names", names.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.sendRequest(requestType);
	}

	/**
	 * Adds user (a phone) to the roster in group, which sends the friend request.
	 */
	void sendFriendRequest(String user, String name, String group) {
		try {
			XmppConnectionManager.getInstance().getConnection().getRoster()
					.createEntry(user + JidConstants.JID_SUFFIX, name, new String[] { group });
			app.showToast("好友申请已发送");
		} catch (Exception e) {
			app.showToast("好友申请发送失败");
		}
	}
}
