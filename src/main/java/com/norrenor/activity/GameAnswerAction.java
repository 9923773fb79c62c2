/*
 * Runs a timed quiz. onCreate sends a game_start request, and each start reply is stored (the
 * first) or merged (later ones) into currentGame; renderQuestion then draws the question at
 * questionIndex as option buttons and posts the countdown task. Answer clicks go to a separate
 * option listener. The end reply shows either a login dialog or the win popup, and after login
 * onResume asks for the prize. questionIndex, wrongCount, flagId, currentGame and gameEnd are
 * shared state that the restart paths reset together; the popup is rebuilt for each use, and
 * callers show it themselves.
 */
package com.norrenor.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrenor.R;
import com.norrenor.bean.Game;
import com.norrenor.bean.GameEnd;
import com.norrenor.bean.GameQuestion;
import com.norrenor.bean.GameQuestionOptions;
import com.norrenor.util.DensityUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GameAnswerAction extends BaseFragmentActivity implements View.OnClickListener{
	/**
	 * Null until the first start reply arrives, and set back to null on restart or after the prize
	 * reply. The requests for types 21 and 22 read its token.
	 */
	Game currentGame=null;//当前游戏
	ArrayList<Button> optionViews=new ArrayList<Button>();//当前游戏问题选项
	int wrongCount=0;	//回答错误的次数
	int totalCount=0;	//问题总数量
	/**
	 * Index of the question on screen. renderQuestion reads this position in
	 * currentGame.gameQuestions, and the timeout popup reads the one before it.
	 */
	int questionIndex=0;
	/**
	 * Sent as flagid with each later game_start request. initViews and restarts set it to 1, each
	 * start reply adds one, and the end or prize reply sets -1, which the continue button reads as
	 * no running game.
	 */
	int flagId=-1;
	PopupWindow popupWindow = null;  //弹出窗口
    private View popupView = null;  //弹出窗口的视图
	GameEnd gameEnd=null;
	RelativeLayout answerLayout;
	Handler countdownHandler=new Handler();
	/**
	 * Limit for the current question, parsed from its timeout in renderQuestion and also shown as
	 * the remaining time.
	 */
	int timeLimit;
	/**
	 * Parsed from error_big, on the first start reply only.
	 */
	int errorLimit;
	//倒数计时器
	Runnable timerTask=new CountdownTask(this);

	/**
	 * Correct option ids of the question last rendered, copied from true_option_ids.
	 */
	String trueOptionIds;

	/**
	 * Drops any popup still held, then builds a new one through showPopup without showing it, so
	 * callers must call showAtLocation. Id is 0 for back, 1 for timeout, 2 for fail and 3 for
	 * good.
	 */
	void dismissAndShowPopup(int Id){
		if(popupWindow!=null){
			popupWindow.dismiss();
			popupWindow=null;
		}
		showPopup(Id);
	}

	/**
	 * Shown instead of the win popup when no user is logged in. It cannot be cancelled, so the
	 * player must choose to log in or to play again.
	 */
	private void showWinDialog(String content) {
		  AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		  dialog.setCancelable(false);
		  dialog.setMessage(content);
		  dialog.setTitle("恭喜您! 登陆去领取奖品吧!");
		  dialog.setPositiveButton("立即登录", new LoginPromptClickListener(GameAnswerAction.this));
		  dialog.setNegativeButton("再玩一次", new RestartClickListener(GameAnswerAction.this));
		  dialog.create().show();
	}
	
	
	/**
	 * Builds a full-screen, focusable popup and wires its buttons to onClick but never shows it.
	 * The good layout reads gameEnd and the timeout layout reads the question that just timed out
	 * (questionIndex-1), so both must be set first.
	 */
	private void inflatePopup(int Id){
		popupView = this.getLayoutInflater().inflate(Id, null, false);
        // The last argument makes the popup focusable, so it takes key and touch input while
        // shown.
        popupWindow = new PopupWindow(popupView,
        		RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT ,true);
		switch(Id){
		case R.layout.popwindow_game_back:
			Button goon=(Button) popupView.findViewById(R.id.games_goon_answer);
			Button newGame=(Button) popupView.findViewById(R.id.games_new_games);
			Button shopping=(Button) popupView.findViewById(R.id.game_back_shopping);
			goon.setOnClickListener(this);
			newGame.setOnClickListener(this);
			shopping.setOnClickListener(this);
			break;
		case R.layout.popwindow_game_fail:
			Button again=(Button) popupView.findViewById(R.id.games_once_again);
			Button failShopping=(Button) popupView.findViewById(R.id.game_fail_shopping);
			again.setOnClickListener(this);
			failShopping.setOnClickListener(this);
			break;
		case R.layout.popwindow_game_good:
			TextView gifts= (TextView) popupView.findViewById(R.id.game_success_gifts);
			Button againButton = (Button) popupView.findViewById(R.id.games_success_once_again);
			Button shoppingButton = (Button) popupView.findViewById(R.id.game_success_shopping);
			againButton.setOnClickListener(this);
			shoppingButton.setOnClickListener(this);
			gifts.setText("恭喜，获得"+gameEnd.content);
			break;
		case R.layout.popwindow_game_timeout:
			TextView use_time=(TextView) popupView.findViewById(R.id.game_use_times);
			use_time.setText(((GameQuestion) currentGame.gameQuestions.get(questionIndex-1)).gameQuestionTotal.timeout+"`");
			break;
		}
		popupWindow.update();
	}
	
	/** 初始化 */
	private void initViews() {
		Button button = (Button) findViewById(R.id.answer_question_back_button);
		button.setOnClickListener(this);
		// A new game starts with flagId 1, the same value the restart path in onClick sets.
		flagId = 1;
		sendRequest(20);
	}
	
	/** 显示问题及选项 */
	final void renderQuestion() {
		// Reads the question at questionIndex and starts its countdown by posting timerTask at
		// once.
		GameQuestion gameQuestion=(GameQuestion) currentGame.gameQuestions.get(questionIndex);
		timeLimit=Integer.parseInt(gameQuestion.gameQuestionTotal.timeout);
		countdownHandler.post(timerTask);
		StringBuffer sb=new StringBuffer("");
		sb.append("共").append(totalCount).append("题");
		// Answered correctly is questionIndex-wrongCount: at question index 3 with 1 wrong, the
		// header shows 2 correct.
		sb.append(",已答对：").append(questionIndex-wrongCount).append("题");
		sb.append(",答错：").append(wrongCount).append("题");
		((TextView)findViewById(R.id.answer_options_totle_info)).setText(sb.toString());
		((TextView)findViewById(R.id.answer_options_resttimes)).setText(String.valueOf(timeLimit));
		((TextView)findViewById(R.id.answer_options_amount)).setText(new StringBuffer("题目").append(questionIndex+1));
		//////////////////题目区
		((TextView) findViewById(R.id.answer_question_info))
				.setText(gameQuestion.gameQuestionTotal.name);
		answerLayout=(RelativeLayout) findViewById(R.id.answer_question_options);
		// A question shown again or a late start reply replaces the options still on screen.
		for(Button o:optionViews) answerLayout.removeView(o);
		optionViews.clear();
		
		Button button;
		RelativeLayout.LayoutParams answerLayoutParams;
		Button badgeButton;
		RelativeLayout.LayoutParams badgeLayoutParams = null;
		int size= gameQuestion.gameQuestionOptions.size();
		// Splits 200 dp over the options with integer division: 4 options give 50 dp each and 3
		// give 66. The question must have at least one option.
		int optionHeight=DensityUtil.toPixels(this,200/size);  //选项高度
		for(int i=0;i<size;i++){
			GameQuestionOptions gameQuestionOptions=(GameQuestionOptions) gameQuestion.gameQuestionOptions.get(i);
			trueOptionIds=gameQuestion.gameQuestionTotal.true_option_ids;

			
			
			//大
			button=new Button(this);
			button.setOnClickListener(optionClickListener);
			button.setTag(gameQuestionOptions);
            button.setBackgroundResource(R.drawable.games_button_click_img_bg2);
			answerLayoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,optionHeight);
			// Row i starts at i*(optionHeight+10)+10 px. With optionHeight 100, row 2 starts at 220.
			answerLayoutParams.topMargin=optionHeight*i+10*i+10; 	//上边距
			button.setTextColor(getResources().getColor(R.color.TextColorWhite)); //按钮设置文字颜色
			// The left padding equals the row height, leaving room for the letter badge drawn over
			// the row's left end.
			button.setPadding(optionHeight, 0, 0, 0); //左内边距
			button.setText(gameQuestionOptions.answer_option);   //显示文字
			button.setGravity(Gravity.CENTER_VERTICAL);		 //文字垂直居中
			// Rows get ids 9000, 9001 and so on by position.
			button.setId(9000+i);   
			optionViews.add(button);
			answerLayout.addView(button, answerLayoutParams);
			
			//小
			badgeButton=new Button(this);
			badgeButton.setBackgroundResource(R.drawable.bg_answer_img_option_choice);
			// For 5 or more options the badge takes 5/6 of the row height. With optionHeight 60 it is 50
			// px, 7 px down and 30 px in.
			if (size >= 5) {
				badgeLayoutParams = new RelativeLayout.LayoutParams((optionHeight*5/6),(optionHeight*5/6));
				badgeLayoutParams.topMargin = optionHeight * i + 10 * i + 10	+ optionHeight/8;// 上边距
				badgeLayoutParams.leftMargin = optionHeight/2;
			}else {
				// For fewer than 5 options the badge takes 2/3 of the row height. With
				// optionHeight 90 it is 60 px, 15 px down and 22 px in.
				badgeLayoutParams = new RelativeLayout.LayoutParams((optionHeight*2/3),(optionHeight*2/3));
				badgeLayoutParams.topMargin = optionHeight * i + 10 * i + 10	+ optionHeight/6;// 上边距
				badgeLayoutParams.leftMargin = optionHeight/4;
			}
			badgeButton.setTextColor(getResources().getColor(R.color.TextColorBlack));
			badgeButton.setGravity(Gravity.CENTER);
			// Letters cover positions 0 to 6; a badge at a later position stays blank.
			switch (i) {
			case 0:
				badgeButton.setText("A");
				break;
			case 1:
				badgeButton.setText("B");
				break;
			case 2:
				badgeButton.setText("C");
				break;
			case 3:
				badgeButton.setText("D");
				break;
			case 4:
				badgeButton.setText("E");
				break;
			case 5:
				badgeButton.setText("F");
				break;
			case 6:
				badgeButton.setText("G");
				break;
			default:
				break;
			}
			// Badges go into optionViews too, so the next render or a restart removes them along
			// with the rows.
			optionViews.add(badgeButton);
			answerLayout.addView(badgeButton, badgeLayoutParams);
		}
	}
	
	/**
	 * 消息处理
	 * @param requestType 请求类型
	 * @param msg 消息
	 */
	@Override
	public Object handleMessage(int requestType, Message msg) {
		// With no appContext the reply is dropped and null is returned, without reaching the base
		// handler.
		if(appContext!=null){
			if (requestDialog!=null&&requestDialog.isShowing()) {
				requestDialog.dismiss();
			}
			switch(requestType){
			case 20://开始游戏
				findViewById(R.id.answer_options).setVisibility(View.VISIBLE);
				
				Game game=(Game)msg.obj;
				// The first reply supplies the game and its totals. Later replies, sent with the
				// token and flagid, refresh the total info and append their questions.
				if(currentGame==null){
					currentGame=game;
					totalCount=Integer.parseInt(currentGame.gameTotalInfo.num);
					errorLimit=Integer.parseInt(currentGame.gameTotalInfo.error_big);
				}else {
					currentGame.gameTotalInfo=game.gameTotalInfo;
					currentGame.gameQuestions.addAll(game.gameQuestions);
				}	
				// Each start reply advances flagId, so the next start request reports a higher
				// flagid.
				flagId++;
				renderQuestion();
				break;
			case 21://游戏结束
				// -1 marks the game as ended, so the continue button only closes the popup.
				flagId=-1;
				// Without a logged-in user the prize is offered through the login dialog.
				// Logged-in users see the good popup with gameEnd.content at once.
				if(app.userConfig==null){
					gameEnd=(GameEnd)msg.obj;
					showWinDialog(gameEnd.content);
					countdownHandler.removeCallbacks(timerTask);
				}else {
					gameEnd=(GameEnd)msg.obj;
					dismissAndShowPopup(3);
					popupWindow.showAtLocation((View) findViewById(R.id.game_view_tag), Gravity.TOP,0,0);
					countdownHandler.removeCallbacks(timerTask);
					app.isInitialized=true;
				}
				break;
			case 22://获礼结束
				app.showToast(msg.obj.toString());
				
				//清空数据列表
				findViewById(R.id.answer_options).setVisibility(View.GONE);
				// Resets the same state as a restart, but hides the answer area and sets flagId to
				// -1 instead of requesting a new game.
				currentGame=null;
				gameEnd=null;
				wrongCount=0;
				questionIndex=0;	
				flagId=-1;
				app.isInitialized=true;
				break;
			}
			return super.handleMessage(requestType, msg);
		}
		return null;
	}

	@Override
	public void sendRequest(int requestType) { 
		// The request dialog shown here is dismissed by handleMessage when the reply arrives.
		requestDialog.show();
		outMessage = handler.obtainMessage();
		jsonData = new JSONObject();
		
		try {
			// userid is sent only when a user is logged in.
			if(app.userConfig!=null){
				jsonData.put("userid", app.userConfig.user_id);
			}
			switch (requestType) {
			case 20://开始游戏
				jsonData.put("act", "game_start");
				// The first start request of a game carries only act. Later ones add the game
				// token and the current flagId.
				if(currentGame!=null){
					jsonData.put("tk", currentGame.gameTotalInfo.tk);
					jsonData.put("flagid", flagId);
				}
				break;
			case 21://游戏结束
				// Requires currentGame. correct is computed as questionIndex-wrongCount, the same
				// value the header shows.
				jsonData.put("act", "game_end");
				jsonData.put("gameid", "3");
				jsonData.put("tk",currentGame.gameTotalInfo.tk);
				jsonData.put("error", wrongCount);
				jsonData.put("is_success", "1");
				jsonData.put("correct", questionIndex-wrongCount);
				break;
			case 22:
				// Requires both currentGame and gameEnd, as set by the end reply; onResume checks
				// both before sending it.
				jsonData.put("act", "award_prize");
				jsonData.put("tk", currentGame.gameTotalInfo.tk);
				jsonData.put("prizeid", gameEnd.id);
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		super.sendRequest(requestType); 
	}

	/** 选项点击监听器 */
	private View.OnClickListener optionClickListener = new AnswerOptionClickListener(GameAnswerAction.this);
	
	/**
	 * Ids other than 0 to 3 inflate nothing, which after dismissAndShowPopup leaves popupWindow
	 * null.
	 */
	protected void showPopup(int id){
    	switch(id){
    	case 0:
    		inflatePopup(R.layout.popwindow_game_back);
    		break;
    	case 1:
    		inflatePopup(R.layout.popwindow_game_timeout);
    		break;
    	case 2:
    		inflatePopup(R.layout.popwindow_game_fail);
    		break;
    	case 3:
    		inflatePopup(R.layout.popwindow_game_good);
    		break;
    	}
    }
	
	public void onBack(View view){
		finish();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.answer_question_back_button:
			dismissAndShowPopup(0);
            popupWindow.showAtLocation((View) findViewById(R.id.game_view_tag),  
                    Gravity.TOP, 0,0);
            // The countdown stops while the back popup is shown, and continuing reposts it.
            countdownHandler.removeCallbacks(timerTask);
			break;
		case R.id.games_goon_answer://继续游戏
			// With flagId -1 the game has ended, so the countdown is not restarted.
			if(flagId==-1){
				popupWindow.dismiss();
			}else {
				popupWindow.dismiss();
				countdownHandler.post(timerTask);
			}
			break;
		case R.id.games_new_games://重新开始游戏
		case R.id.games_once_again:
		case R.id.games_success_once_again:
			// Restart clears the option views and all game state, sets flagId to 1 as initViews
			// does, and requests a fresh game without a token.
			popupWindow.dismiss();
			for(Button o:optionViews) answerLayout.removeView(o);
			optionViews.clear();
			currentGame=null;
			gameEnd=null;
			wrongCount=0;
			questionIndex=0;
			flagId=1;
			app.showToast("正在重新开始");
			sendRequest(20);
			break;
		case R.id.game_back_shopping://跳转到购物
		case R.id.game_fail_shopping:
		case R.id.game_success_shopping:
			// Each shopping button closes the popup and leaves the activity.
			popupWindow.dismiss();
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_game_answer);
		initViews();
	}
	
	@Override
	protected void onResume() {
		// On return from another screen after a game ended with a prize, a logged-in user now
		// claims it with request 22; otherwise the finished game is discarded.
		if(currentGame!=null&&app.userConfig!=null&&gameEnd!=null){
			sendRequest(22);
		}else if(currentGame!=null&&app.userConfig==null&&gameEnd!=null){
			flagId=-1;
			currentGame=null;
			gameEnd=null;
			wrongCount=0;
			questionIndex=0;
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Removes pending countdown posts so the task does not run after the activity is gone.
		countdownHandler.removeCallbacks(timerTask);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back toggles the pause popup: it closes a showing popup, or else opens the back popup
		// and stops the countdown.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(popupWindow != null && popupWindow.isShowing()){
				popupWindow.dismiss();
			}else {
				dismissAndShowPopup(0);
                popupWindow.showAtLocation((View) findViewById(R.id.game_view_tag),  
                        Gravity.TOP, 0,0);
                countdownHandler.removeCallbacks(timerTask);
			}
			return false;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
