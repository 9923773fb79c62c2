package com.norrenor.activity;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norrenor.R;

/**
 * One tick of a per-question countdown, reposted on activity.countdownHandler every second while time
 * remains.
 */
class CountdownTask implements Runnable{
	final GameAnswerAction activity;
	// set once the result popup has been shown; the next run dismisses it
	private boolean paused;

	CountdownTask(GameAnswerAction activity){

		this.activity=activity;

		paused=false;
	}

	@Override
	public void run() {

		// Runs 2 s after the between-questions popup was shown. It closes that popup and calls
		// renderQuestion instead of ticking.
		if(paused){
			paused=false;
			activity.popupWindow.dismiss();
			activity.renderQuestion();
		}else{
			((TextView)this.activity.findViewById(R.id.answer_options_resttimes)).
			setText(String.valueOf(this.activity.timeLimit));

			// A timeout counts as a wrong answer. The next question index is taken, and the old
			// option buttons are removed.
			if(activity.timeLimit<=0){
				this.activity.wrongCount++;
				this.activity.questionIndex++;
				for(Button button : this.activity.optionViews){
					this.activity.answerLayout.removeView(button);
				}
				this.activity.optionViews.clear();

				if(this.activity.questionIndex<this.activity.totalCount){
					// Too many wrong answers: shows state 2 and removes pending ticks, so the
					// countdown stops.
					if(this.activity.wrongCount>this.activity.errorLimit){
						this.activity.dismissAndShowPopup(2);
						this.activity.popupWindow.showAtLocation((View) this.activity.findViewById(R.id.game_view_tag),
								Gravity.TOP,0,0);
						this.activity.countdownHandler.removeCallbacks(this.activity.timerTask);
					}else{
						// No loaded question exists at this index, so request 20 fetches more.
						if(this.activity.currentGame.gameQuestions.size()<=this.activity.questionIndex){
							this.activity.sendRequest(20);
						}else{
							this.activity.dismissAndShowPopup(1);

							this.activity.popupWindow.showAtLocation((View) this.activity.findViewById(R.id.game_view_tag),
									Gravity.TOP,0,0);
							// Posts the next run 2 s later with paused set; that run closes the
							// popup.
							this.activity.countdownHandler.postDelayed(this.activity.timerTask,2000l);
							paused=true;
						}
					}
				}else{
					StringBuffer sb=new StringBuffer("");
					sb.append("共").append(this.activity.totalCount).append("题");
					// Correct answers equal questionIndex minus wrongCount. For example, 10
					// questions with 3 wrong gives 7.
					sb.append(",已答对：").append(this.activity.questionIndex-this.activity.wrongCount).append("题");
					sb.append(",答错：").append(this.activity.wrongCount).append("题");
					((TextView)this.activity.findViewById(R.id.answer_options_totle_info)).setText(sb.toString());
					this.activity.sendRequest(21);
				}
			}else{
				// Reposts before decrementing, so starting from N the display shows N down to 0.
				this.activity.countdownHandler.postDelayed(this.activity.timerTask,1000l);
				this.activity.timeLimit--;
			}
		}
	}

}
