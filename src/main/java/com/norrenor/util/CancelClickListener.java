/*
 * Click handler that PayHelper.startUnionPay attaches to the install prompt's cancel-labeled
 * button; it only dismisses the dialog.
 */
package com.norrenor.util;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	final PayHelper owner;

	CancelClickListener(PayHelper owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
