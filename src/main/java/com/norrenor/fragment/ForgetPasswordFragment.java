/*
 * First step of password recovery: the user enters a phone number, asks for a code, then submits
 * the number and the code. Clicks are validated locally and become sendRequest keys: 3 sends a
 * code and 7 checks it. handleMessage gets the reply under the same key. Key 3 starts the
 * countdown on the resend button, and key 7 moves on to ResetPasswordFragment.
 */
package com.norrenor.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.norrenor.R;
import com.norrenor.util.AppState;
import com.norrenor.util.ErrorHintUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordFragment extends BaseFragment implements View.OnClickListener {

	private View rootView = null;
	private String phoneNumber;
	private String voteCode;

	public static ForgetPasswordFragment newInstance() {
		return new ForgetPasswordFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(
				R.layout.fragment_layout_get_password_main, null);
		return rootView;
	}

	@Override
	public Object handleMessage(int key, Message msg) {
		// A reply that arrives after the view is gone is dropped before the dialog is touched;
		// otherwise the loading dialog is closed for every key.
		if (rootView == null)
			return null;
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		switch (key) {
		case 3:
			app.showToast(msg.obj.toString());

			// lock the button for a 60 second countdown
			final Button sendVoteButton = (Button) rootView.findViewById(R.id.button_get_vote_forget_psd);
			// CountdownRunnable decrements this shared field on each tick, so the label shows 59
			// after the first second and 0 after the sixtieth, and the button unlocks one second
			// later.
			countdownSeconds = 60;
			sendVoteButton.setClickable(false);
			sendVoteButton.setLongClickable(false);
			countdownHandler = new Handler();
			countdownHandler.postDelayed(new CountdownRunnable(this, sendVoteButton), 1000);
			break;

		case 7:
			// Key 7 hands the phone number and code saved in onClick to the reset step, replacing
			// the user content frame.
			FragmentTransaction transaction = activity
					.getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.framelayout_user_content_activity,
					ResetPasswordFragment.newInstance(phoneNumber, voteCode));
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commit();
			break;

		default:
			break;
		}
		return super.handleMessage(key, msg);
	}

	@Override
	public void sendRequest(int key) {
		// loadingDialog must already exist here; it is shown before the switch and closed again
		// for keys other than 3 and 7.
		loadingDialog.show();
		sendMessage = handler.obtainMessage();
		requestParams = new JSONObject();
		try {
			switch (key) {
			case 3:
				// Read trimmed from the field, as the validation in onClick checks it.
				String userPhone = ((EditText) rootView
								.findViewById(R.id.edit_text_user_phone_get_vote))
								.getText().toString().trim();
				requestParams.put("act", "send_vote");
				requestParams.put("phone", userPhone);
				requestParams.put("tag", "find_password");
				break;

			case 7:
				requestParams.put("act", "check_vote");
				requestParams.put("phone", phoneNumber);
				requestParams.put("vote", voteCode);
				break;

			default:
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				break;
			}
		} catch (JSONException e) {
			// On a JSON error the stack trace is printed, and the superclass is still called with
			// whatever params were already put.
			e.printStackTrace();
		}
		super.sendRequest(key);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		rootView.findViewById(R.id.button_next_step_get_vote)
				.setOnClickListener(this);
		rootView.findViewById(R.id.button_get_vote_forget_psd)
				.setOnClickListener(this);
	}

	@Override
	public void onCreate(Bundle savedInsanceState) {
		super.onCreate(savedInsanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set again on every resume, because other screens overwrite the same shared field (the
		// game screens write 17 and 18).
		AppState.requestType = 2;
	}

	@Override
	public void onClick(View view) {
		EditText editText = (EditText) rootView
				.findViewById(R.id.edit_text_user_phone_get_vote);
		switch (view.getId()) {
		case R.id.button_next_step_get_vote:
			String userPhone = editText.getText().toString();
			// After trimming, accepts 11 digits starting with 13, 15 or 18; " 13812345678 " passes
			// and 14712345678 fails.
			if (!userPhone
					.trim()
					.matches(
							"^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$")) {
				ErrorHintUtils.showErrorHint(editText, getResources().getString(
						R.string.toast_user_name_rules_tips), activity);
				break;
			}

			EditText voteText = (EditText) rootView
					.findViewById(R.id.register_username_vote_edit_text);
			String vote = voteText.getText().toString();
			// Exactly six digits: 123456 passes and 12345 fails.
			if (!vote.trim().matches("^([0-9])\\d{5}$")) {
				ErrorHintUtils.showErrorHint(voteText, getResources().getString(
						R.string.toast_vote_tips), activity);
				break;
			}
			// The trimmed text is stored and reused by request 7 and the reset step.
			phoneNumber = userPhone.trim();
			voteCode = vote.trim();
			sendRequest(7);
			break;

		case R.id.button_get_vote_forget_psd:
			// Only the phone is validated before asking for a code; the code field is not read
			// here.
			String phone = editText.getText().toString();
			if (!phone
					.trim()
					.matches(
							"^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$")) {
				ErrorHintUtils.showErrorHint(editText, getResources().getString(
						R.string.toast_user_name_rules_tips), activity);
				break;
			}
			sendRequest(3);
			break;

		default:
			break;
		}
	}

	/**
	 * Seconds left on the resend button, set to 60 in handleMessage and counted down by
	 * CountdownRunnable.
	 */
	int countdownSeconds;

	Handler countdownHandler = new Handler();

}
