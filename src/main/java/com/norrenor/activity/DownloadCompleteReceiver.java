/*
 * Broadcast receiver that passes every broadcast it receives to the activity's
 * checkDownloadStatus, without reading the intent.
 */
package com.norrenor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DownloadCompleteReceiver extends BroadcastReceiver{
	final BaseFragmentActivity activity;

	DownloadCompleteReceiver(BaseFragmentActivity activity){
		this.activity=activity;
	}

	@Override
	public void onReceive(Context cxt, Intent intent) {
		activity.checkDownloadStatus();
	}

}
