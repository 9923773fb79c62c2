/*
 * Dialog button handler whose only effect is to dismiss the dialog it was clicked in.
 */
package com.norrenor.activity;

import android.content.DialogInterface;

class WebViewDismissListener implements DialogInterface.OnClickListener{
	final WebViewActivity activity;

	WebViewDismissListener(WebViewActivity activity){
		this.activity=activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
