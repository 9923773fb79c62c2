/*
 * Dialog button handler that cancels the dialog it was clicked in, which fires any cancel listener
 * that dialog has.
 */
package com.norrenor.activity;

import android.content.DialogInterface;

class CancelListener implements android.content.DialogInterface.OnClickListener{
	final BaseFragmentActivity activity;

	CancelListener(BaseFragmentActivity activity){
		this.activity=activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();

	}
}
