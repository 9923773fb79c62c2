package com.norrenor.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The payment screens' message dialog and progress dialog.
 */
public class DialogHelper {

	/** A message with an icon and a "确定" button that closes it. */
	public static void showDialog(Activity activity, String title, String message, int iconRes) {
		new AlertDialog.Builder(activity).setIcon(iconRes).setTitle(title)
				.setMessage(message).setPositiveButton("确定", null).show();
	}

	/** A shown progress dialog; cancelling it acts like Back on the activity. */
	public static ProgressDialog showProgress(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(new PayCancelListener((Activity) context));
		dialog.show();
		return dialog;
	}
}
