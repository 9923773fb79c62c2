package com.norrenor.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * One toast for the whole app: each message replaces the text of the previous one.
 */
public class AppController {
	private final Toast toast;

	public AppController(Context context) {
		toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
	}

	public void setMessage(String message) {
		toast.setText(message);
	}

	public void show() {
		toast.show();
	}
}
