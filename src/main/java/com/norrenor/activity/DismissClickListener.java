/*
 * A dialog button handler that only closes the dialog it was clicked in. The stored activity is
 * not used by onClick.
 */
package com.norrenor.activity;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

// 关闭按钮监听器
class DismissClickListener implements OnClickListener {
	final MejustActivity activity;

	DismissClickListener(MejustActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
