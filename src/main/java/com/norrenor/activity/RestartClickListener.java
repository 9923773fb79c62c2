/*
 * Puts the quiz fields of GameAnswerAction back to their starting values and fetches questions
 * again with request 20. This is the same request the answer handler sends when the fetched
 * questions run out.
 */
package com.norrenor.activity;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

/**
* 重新开始按钮监听器
*/
class RestartClickListener implements OnClickListener {
	final GameAnswerAction activity;

	RestartClickListener(GameAnswerAction action) {
		this.activity = action;
	}

	public void onClick(DialogInterface dialog, int which) {

		activity.currentGame = null;
		activity.gameEnd = null;
		activity.wrongCount = 0;
		activity.questionIndex = 0;
		activity.flagId = 1;
		activity.app.showToast("\u6b63\u5728\u91cd\u65b0\u5f00\u59cb");
		activity.sendRequest(20);
		dialog.dismiss();
	}
}
