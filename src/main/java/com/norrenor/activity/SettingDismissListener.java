/*
 * Dialog button handler whose only effect is to dismiss the dialog it was clicked in.
 */
package com.norrenor.activity;

import android.content.DialogInterface;

class SettingDismissListener implements DialogInterface.OnClickListener{
	final SettingActivity activity;

	SettingDismissListener(SettingActivity activity){
		this.activity=activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
