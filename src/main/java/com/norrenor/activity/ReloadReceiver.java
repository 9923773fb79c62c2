package com.norrenor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Every broadcast it receives starts a download status check; the action and extras are ignored.
 */
class ReloadReceiver extends BroadcastReceiver{
	final BaseFragmentActivity activity;

	ReloadReceiver(BaseFragmentActivity activity){
		this.activity=activity;
	}

	@Override
	public void onReceive(Context cxt, Intent intent) {
		activity.checkDownloadStatus();
	}

}
