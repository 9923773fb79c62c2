/*
 * Confirm-button handler. It closes the confirmation dialog, shows the loading dialog and
 * dispatches a prepared Message to that Message's target Handler.
 */
package com.norrenor.activity;

import android.content.DialogInterface;
import android.os.Message;

import com.norrenor.widget.LoadingDialog;

class ConfirmSendListener implements android.content.DialogInterface.OnClickListener{
	final BaseFragmentActivity activity;
	private final Message message;
	private final LoadingDialog dialog;

	ConfirmSendListener(BaseFragmentActivity activity,LoadingDialog dialog,Message message){
		this.activity=activity;
		this.dialog=dialog;
		this.message=message;
	}

	@Override
	public void onClick(DialogInterface confirmDialog, int which) {
		confirmDialog.cancel();
		dialog.show();
		// The Message must already have a target Handler. The loading dialog is shown first, so it
		// is up before the handler processes the message.
		message.sendToTarget();
	}
}
