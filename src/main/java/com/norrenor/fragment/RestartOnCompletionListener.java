/*
 * Rewinds the shake sound to the start when playback ends, so the next start() call in the game
 * plays it from the beginning.
 */
package com.norrenor.fragment;

import android.media.MediaPlayer;

class RestartOnCompletionListener implements MediaPlayer.OnCompletionListener {
	final ShakeGameFragment fragment;

	RestartOnCompletionListener(ShakeGameFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		mediaPlayer.seekTo(0);
	}
}
