/*
 * Lets a user set a new password after phone verification. newInstance stores the phone number and
 * code in the arguments, and onCreate reads them back. The confirm button checks both password
 * fields before sendRequest(5) builds the request. The reply arrives in handleMessage under target
 * 5, which shows the server text and goes back; handleMessage always closes the loading dialog if
 * it is showing.
 */
package com.norrenor.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.norrenor.R;
import com.norrenor.util.AppState;
import com.norrenor.util.CryptoUtil;
import com.norrenor.util.ErrorHintUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重设密码
 * 
 */
public class ResetPasswordFragment extends BaseFragment implements View.OnClickListener {

	private View rootView = null;
	private String phone;
	private String vote;
	
	public static ResetPasswordFragment newInstance(String mobile,String voteCode) {
		ResetPasswordFragment fragment = new ResetPasswordFragment();
		Bundle args = new Bundle();
		args.putString("vote", voteCode);
		args.putString("phone", mobile);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires creation through newInstance, which fills these arguments.
		vote = getArguments().getString("vote");
		phone = getArguments().getString("phone");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_layout_reset_password_main, null);
		return rootView;
	}

	@Override
	public Object handleMessage(int target, Message msg) {
		// A null rootView means the view was never inflated, so the reply is ignored.
		if (rootView == null) {
			return null;
		} else {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			switch (target) {
			case 5: // 重设密码
				app.showToast(msg.obj.toString());
				activity.onBackPressed();
				break;
			default:
				break;
			}
			return super.handleMessage(target, msg);
		}
	}

	@Override
	public void sendRequest(int requestType) {
		loadingDialog.show();
		sendMessage = handler.obtainMessage();
		requestParams = new JSONObject();
		try {
			switch (requestType) {
			case 5: // 重设密码
				requestParams.put("act", "find_password");
				String pwd1 = ((EditText) rootView.findViewById(R.id.edit_text_user_password_find_psd)).getText().toString();
				// The password is read from the field again, and only its MD5 hash is sent,
				// together with the stored phone and code.
				requestParams.put("password", CryptoUtil.md5(pwd1));
				requestParams.put("phone", phone);
				requestParams.put("vote", vote);
				break;
			default:
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.sendRequest(requestType);
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		rootView.findViewById(R.id.button_find_passwrod_completed).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sets the shared request marker to 3 each time this screen returns to the foreground.
		AppState.requestType = 3;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_find_passwrod_completed:

			EditText psdEditText = (EditText) rootView.findViewById(R.id.edit_text_user_password_find_psd);
			String editPsd = psdEditText.getText().toString();
			// Only the trimmed text is checked: 5 to 22 characters from letters, digits and
			// @!#$%^&*.~. The comparison below and the request use the untrimmed text, so " abc12
			// " passes this check and is sent with its spaces.
			if (!editPsd.trim().matches("^[\\@A-Za-z0-9\\!\\#\\$\\%\\^\\&\\*\\.\\~]{5,22}$")) {
				ErrorHintUtils.showErrorHint(psdEditText, getResources().getString(R.string.toast_passwords_rules_tips), activity);
			} else {
				EditText psdAgainEditText = (EditText) rootView.findViewById(R.id.edit_text_user_password_again_find_psd);
				String editAgainPsd = psdAgainEditText.getText().toString();

				// A mismatch shows the hint on the second field and stops before any request is
				// sent.
				if (!editAgainPsd.equals(editPsd)) {
					ErrorHintUtils.showErrorHint(psdAgainEditText, getResources().getString(R.string.toast_passwords_again_tips), activity);
					break;
				}

				sendRequest(5);
			}
			break;
		default:
			break;
		}
	}
}
