/*
 * Completion handler that seeks the finished MediaPlayer back to position 0, so the next start
 * plays from the beginning.
 */
package com.norrenor.activity;

import android.media.MediaPlayer;

class RewindOnCompletionListener implements MediaPlayer.OnCompletionListener{

	final CaptureActivity activity;

	RewindOnCompletionListener(CaptureActivity activity){
		this.activity=activity;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		player.seekTo(0);
	}

}
