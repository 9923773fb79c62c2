/*
 * Send button handler. It refuses empty input with a toast; otherwise it sends the text, clears
 * the field on success or restores it on failure, then hides the keyboard.
 */
package com.norrenor.activity;

import android.view.View;
import android.widget.Toast;

class SendClickListener implements View.OnClickListener{
	final ChatActivity activity;

	SendClickListener(ChatActivity activity){
		this.activity=activity;
	}

	@Override
	public void onClick(View view) {

		String msg=activity.contentEditText.getText().toString();

		// Only the exact empty string is refused, so text made only of whitespace is still sent.
		if("".equals(msg)){
			Toast.makeText(activity, "不能为空",
					Toast.LENGTH_SHORT).show();
		}else{
			try{
				activity.sendMessage(msg);
				activity.contentEditText.setText("");
			}catch(Exception e){
				// Any exception from sendMessage ends up here, and the typed text is put back so
				// it can be sent again.
				activity.app.showToast("信息发送失败");
				activity.contentEditText.setText(msg);
			}
			activity.hideKeyboard();
		}
	}
}
