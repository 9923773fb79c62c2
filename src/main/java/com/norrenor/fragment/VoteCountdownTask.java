/*
 * Runnable that drives the code button's lock. While the owner's countdown is above zero, each run
 * reposts itself one second later, decrements the countdown and shows the seconds left. At zero it
 * makes the button clickable again and restores its label.
 */
package com.norrenor.fragment;

import android.widget.Button;

import com.norrenor.R;

/**
 * 验证码按钮倒计时
 */
class VoteCountdownTask implements Runnable {
    VoteCountdownTask(RegisterFragment owner, Button button) {
        super();
        this.button = button;
        this.owner = owner;
    }

    private final Button button;
    final RegisterFragment owner;

    public void run() {
        if (this.owner.countdown > 0) {
            this.owner.countdownHandler.postDelayed(this, 1000L);
            --this.owner.countdown;
            this.button.setText("重新获取(" + this.owner.countdown + ")");
        } else {
            button.setClickable(true);
            button.setLongClickable(true);
            this.button.setText(owner.activity.getResources().getString(R.string.get_vote));
        }
    }
}
