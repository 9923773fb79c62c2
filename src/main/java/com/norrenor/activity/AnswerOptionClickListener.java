/*
 * Handles a tap on one quiz answer button for GameAnswerAction, whose fields hold all the shared
 * state. It stops the countdown, scores the tapped option and advances the question index, then
 * removes every option button. Next it shows the failure popup, requests more questions, renders
 * the next question, or, after the last question, writes a score summary and sends request 21.
 */
package com.norrenor.activity;

import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.norrenor.R;
import com.norrenor.bean.GameQuestionOptions;


/**
* 答案选项按钮点击监听器
*/
class AnswerOptionClickListener implements OnClickListener {
	final GameAnswerAction answerAction;

	AnswerOptionClickListener(GameAnswerAction action) {
		this.answerAction = action;
	}

	public void onClick(View view) {

		// Stop the pending countdown first so the timer task cannot fire for a question that has
		// already been answered.
		answerAction.countdownHandler.removeCallbacks(answerAction.timerTask);

		// 统计答案选项结果
		GameQuestionOptions option = (GameQuestionOptions) view.getTag();
		// Only a wrong answer raises wrongCount, but questionIndex rises either way, so correct
		// answers equal questionIndex minus wrongCount.
		if (!option.flag.equals(answerAction.trueOptionIds)) {
			answerAction.wrongCount++; // 答错次数+1
		}
		answerAction.questionIndex++;

		// 清空答案选项按钮容器
		for (Button x : answerAction.optionViews)
			answerAction.answerLayout.removeView(x);
		// After the loop, neither the layout nor the list holds any option buttons from the
		// answered question.
		answerAction.optionViews.clear();

		if (answerAction.questionIndex < answerAction.totalCount) { // 如果还有下一个问题
			// The test is strictly greater than: with errorLimit 3, the popup appears on the
			// fourth wrong answer. It is checked only while questions remain, so the last answer
			// always reaches the summary.
			if (answerAction.wrongCount > answerAction.errorLimit) { // 答错题目数超过比赛设置错误题目数
				
				answerAction.showPopup(2);

				answerAction.popupWindow.showAtLocation(
						(View) answerAction.findViewById(R.id.game_view_tag), Gravity.TOP, 0, 0);
				//停止计时线程
				answerAction.countdownHandler.removeCallbacks(answerAction.timerTask);
			} else if (answerAction.currentGame.gameQuestions.size() <= answerAction.questionIndex
					) { 
				// 已取得的题目都已用过，重新请求题目
				answerAction.sendRequest(20);
			} else { // 显示下一个问题
				answerAction.renderQuestion();
			}
		} else { // 已完成所有问题
			StringBuffer tip = new StringBuffer("");
			tip.append("\u5171").append(answerAction.totalCount).append("\u9898");
			// For example, 10 questions answered with 3 wrong gives 7 right.
			int rightCount = answerAction.questionIndex - answerAction.wrongCount;
			tip.append(",\u5df2\u7b54\u5bf9\uff1a").append(rightCount).append("\u9898");
			tip.append(",\u7b54\u9519\uff1a").append(answerAction.wrongCount).append("\u9898");
			TextView tx = (TextView) answerAction
					.findViewById(R.id.answer_options_totle_info);
			tx.setText(tip.toString());
			answerAction.sendRequest(21);
		}

	}
}
