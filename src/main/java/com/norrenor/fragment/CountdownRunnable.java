/*
 * Ticks the resend-code button once a second. While the fragment's countdownSeconds is positive it
 * reschedules itself, decrements the count and shows it. At zero it unlocks the button and
 * restores its label.
 */
package com.norrenor.fragment;

import android.widget.Button;

import com.norrenor.R;

class CountdownRunnable implements Runnable {
	private final Button button;
	final ForgetPasswordFragment fragment;

	CountdownRunnable(ForgetPasswordFragment fragment, Button button) {
		this.fragment = fragment;
		this.button = button;
	}

	@Override
	public void run() {
		if (fragment.countdownSeconds > 0) {
			fragment.countdownHandler.postDelayed(this, 1000);
			fragment.countdownSeconds--;
			button.setText("重新获取(" + fragment.countdownSeconds + ")");
		} else {
			button.setClickable(true);
			button.setLongClickable(true);
			button.setText(fragment.activity.getResources().getString(R.string.get_vote));
		}
	}
}
