/*
 * A dialog button handler for GameAnswerAction. It shows a toast, starts UserActivity from the
 * game screen and then dismisses the dialog; the game activity itself is not finished.
 */
package com.norrenor.activity;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;

class LoginPromptClickListener implements OnClickListener {
	final GameAnswerAction activity;

	LoginPromptClickListener(GameAnswerAction action) {
		this.activity = action;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.app.showToast("\u8bf7\u5148\u767b\u5f55");
		Intent intent = new Intent();
		intent.setClass(this.activity, UserActivity.class);
		activity.startActivity(intent);
		dialog.dismiss();
	}
}
