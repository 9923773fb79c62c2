/*
 * Drives the games reached from the settings screen against the shop server from AppTestBase:
 * fragment navigation in GamesActivity, the GameAnswerAction quiz and ShakeGameFragment. Helpers
 * open each screen as a user would, clicking a row and building the activity from the intent it
 * started. tap runs pending fragment transactions with idle(0). Countdowns, self-closing popups
 * and the shake animation are run by advancing the main looper's clock rather than waiting.
 * Private fields of GameAnswerAction and ShakeGameFragment are read by reflection, and logIn puts
 * a server login reply into NorreNorApp's userConfig, which the game screens read.
 */
package com.norrenor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norrenor.activity.GameAnswerAction;
import com.norrenor.activity.GamesActivity;
import com.norrenor.activity.SettingActivity;
import com.norrenor.activity.UserActivity;
import com.norrenor.application.NorreNorApp;
import com.norrenor.bean.BeanFactory;
import com.norrenor.bean.UserConfig;
import com.norrenor.fragment.AnswerRulesFragment;
import com.norrenor.fragment.BaseFragment;
import com.norrenor.fragment.GameAnswerFragment;
import com.norrenor.fragment.GameListFragment;
import com.norrenor.fragment.ShakeFragment;
import com.norrenor.fragment.ShakeGameFragment;
import com.norrenor.fragment.ShakeRulesFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings → games: the game list, the quiz (game.php) and the shake game (reward.php). */
public class GamesTest extends AppTestBase {
	/** The right option of each seeded question, in order. */
	private static final String[] RIGHT = {"四个", "树上", "七天", "橙子", "15", "东边"};

	/**
	 * Gives ShadowMediaPlayer media info for any data source, so the shake sound can prepare and
	 * reach STARTED.
	 */
	@Before
	public void playableSound() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	/**
	 * Advances the main looper's clock by ms and runs the messages that fall due; idle(0) runs
	 * only those already due, such as a committed fragment transaction.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * The game row of SettingActivity starts GamesActivity, which is built from that exact intent.
	 */
	private static ActivityController<GamesActivity> openGames() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.layout_icon_game_setting).performClick();
		return Robolectric.buildActivity(GamesActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
	}

	/**
	 * The fragment currently in the games frame; the tests check its class to follow the back
	 * stack.
	 */
	private static Fragment current(GamesActivity games) {
		return games.getSupportFragmentManager().findFragmentById(R.id.framelayout_games_activity);
	}

	/** Clicks a view of the fragment now in the games frame and lets the transaction run. */
	private static void tap(GamesActivity games, int id) {
		// The current fragment must have a view holding the id, otherwise this throws.
		current(games).getView().findViewById(id).performClick();
		idle(0);
	}

	/**
	 * Answer row, then its start button; the quiz is a separate activity built from the intent
	 * GamesActivity started.
	 */
	private static ActivityController<GameAnswerAction> openQuiz() {
		GamesActivity games = openGames().get();
		tap(games, R.id.mejust_answer_games_list_layout);
		tap(games, R.id.games_start_answer);
		return Robolectric.buildActivity(GameAnswerAction.class, shadowOf(games).getNextStartedActivity()).setup();
	}

	/**
	 * Unlike the quiz, the shake game stays inside GamesActivity as a fragment.
	 */
	private static ActivityController<GamesActivity> openShake() {
		ActivityController<GamesActivity> games = openGames();
		tap(games.get(), R.id.mejust_shake_games_list_layout);
		tap(games.get(), R.id.games_start_shake);
		return games;
	}

	/** Logs in through the server's login act and keeps the user as the login screen does (its md5 has a blanked literal). */
	private static void logIn(String phone) throws Exception {
		// The reply's userinfo object is turned into a UserConfig with BeanFactory and stored as
		// the app's current user.
		JSONObject reply = shopPost(new JSONObject().put("act", "login").put("password", "123456").put("username", phone));
		NorreNorApp.getInstance().userConfig = (UserConfig) BeanFactory.json2Bean(reply.getJSONObject("userinfo"), UserConfig.class);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(GameAnswerAction quiz, int id) {
		return text(quiz.getWindow().getDecorView(), id);
	}

	/** Clicks the right option of the given question, or the first wrong one. */
	private static void answer(GameAnswerAction quiz, int question, boolean right) {
		// Only option children with a tag count. With right true, the option whose text equals
		// RIGHT[question] (0-based) is clicked; with false, the first other option.
		ViewGroup options = (ViewGroup) quiz.findViewById(R.id.answer_question_options);
		for (int i = 0; i < options.getChildCount(); i++) {
			Button b = (Button) options.getChildAt(i);
			if (b.getTag() != null && right == b.getText().toString().equals(RIGHT[question])) {
				b.performClick();
				return;
			}
		}
		throw new AssertionError("no option to click");
	}

	private static PopupWindow popup(GameAnswerAction quiz) throws Exception {
		// Read again on every call, so after the activity makes a new popup a fresh call returns
		// the new one.
		return (PopupWindow) field(GameAnswerAction.class, quiz, "popupWindow");
	}

	private static void backKey(GameAnswerAction quiz) {
		// Only a key-down event is dispatched; idle(0) then runs what it posted.
		quiz.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(0);
	}

	@Test
	public void gameListRowsAndRulesPagesGoThroughTheFragmentStack() {
		GamesActivity games = openGames().get();
		assertTrue(current(games) instanceof GameListFragment);
		tap(games, R.id.mejust_answer_games_list_layout);
		assertTrue(current(games) instanceof GameAnswerFragment);
		tap(games, R.id.games_question_types);
		assertTrue(current(games) instanceof AnswerRulesFragment);
		tap(games, R.id.back_img_view_top_layout_answer_rules);
		assertTrue(current(games) instanceof GameAnswerFragment);
		tap(games, R.id.back_img_view_top_layout_answer);
		assertTrue(current(games) instanceof GameListFragment);

		tap(games, R.id.mejust_shake_games_list_layout);
		assertTrue(current(games) instanceof ShakeFragment);
		tap(games, R.id.games_shake_types);
		assertTrue(current(games) instanceof ShakeRulesFragment);
		tap(games, R.id.back_img_view_top_layout_shake_rules);
		assertTrue(current(games) instanceof ShakeFragment);
		tap(games, R.id.back_img_view_top_layout_shake);
		assertTrue(current(games) instanceof GameListFragment);
		// Back on the game list finishes the activity; a recreated GamesActivity keeps one back
		// stack entry.
		tap(games, R.id.back_img_view_top_layout_game_other);
		assertTrue(games.isFinishing());
		assertEquals(1, openGames().recreate().get().getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void quizCountsAnswersAndTimeoutsFetchesMoreAndEndsWithThePrizeOrTheFailPopup() throws Exception {
		// The quiz sends the user's id with its requests, so the user must be logged in before it
		// opens.
		logIn("13800000001");
		GameAnswerAction quiz = openQuiz().get();
		waitFor(() -> text(quiz, R.id.answer_question_info).equals("一年有几个季节？"));
		assertEquals("共6题,已答对：0题,答错：0题", text(quiz, R.id.answer_options_totle_info));
		assertEquals("题目1", text(quiz, R.id.answer_options_amount));
		// The first question shows 8 option children.
		assertEquals(8, ((ViewGroup) quiz.findViewById(R.id.answer_question_options)).getChildCount());
		idle(1000);
		// One second of looper time takes the clock from 30 to 29.
		assertEquals("29", text(quiz, R.id.answer_options_resttimes));

		// the time runs out: counted wrong, the popup shows the limit and closes itself after 2 s
		idle(30000);
		assertEquals("0", text(quiz, R.id.answer_options_resttimes));
		PopupWindow timeout = popup(quiz);
		assertTrue(timeout.isShowing());
		// The timeout popup shows the 30 s limit; after 2 s it closes and question 2 appears with
		// one wrong answer counted.
		assertEquals("30`", text(timeout.getContentView(), R.id.game_use_times));
		idle(2000);
		assertFalse(timeout.isShowing());
		assertEquals("苹果通常长在哪里？", text(quiz, R.id.answer_question_info));
		assertEquals("共6题,已答对：0题,答错：1题", text(quiz, R.id.answer_options_totle_info));

		answer(quiz, 1, true);
		answer(quiz, 2, true); // the batch of 3 is used up: game_start again with tk and flagid 2
		// After three questions the next batch arrives with question 4.
		waitFor(() -> text(quiz, R.id.answer_question_info).equals("下列哪种是水果？"));
		assertEquals("共6题,已答对：2题,答错：1题", text(quiz, R.id.answer_options_totle_info));

		// back opens the popup and stops the clock; continue starts it again
		String left = text(quiz, R.id.answer_options_resttimes);
		backKey(quiz);
		PopupWindow back = popup(quiz);
		assertTrue(back.isShowing());
		// Five seconds pass with the back popup open and the clock unchanged; after continue, one
		// second changes it.
		idle(5000);
		assertEquals(left, text(quiz, R.id.answer_options_resttimes));
		back.getContentView().findViewById(R.id.games_goon_answer).performClick();
		idle(1000);
		assertFalse(back.isShowing());
		assertFalse(left.equals(text(quiz, R.id.answer_options_resttimes)));

		answer(quiz, 3, true);
		answer(quiz, 4, true);
		answer(quiz, 5, true); // game_end: 5 right, 1 wrong
		// The prize popup is a new object, so the wait compares against the back popup.
		waitFor(() -> popup(quiz) != back && popup(quiz).isShowing());
		assertEquals("恭喜，获得10 元购物券一张", text(popup(quiz).getContentView(), R.id.game_success_gifts));

		// back closes the prize popup, back again opens the back popup; new game starts over
		backKey(quiz);
		backKey(quiz);
		popup(quiz).getContentView().findViewById(R.id.games_new_games).performClick();
		assertEquals("正在重新开始", ShadowToast.getTextOfLatestToast());
		waitFor(() -> text(quiz, R.id.answer_options_amount).equals("题目1"));
		assertEquals(8, ((ViewGroup) quiz.findViewById(R.id.answer_question_options)).getChildCount());
		answer(quiz, 0, false);
		answer(quiz, 1, false); // 2 wrong, more than the 1 allowed
		// Two wrong answers end the game early with the fail popup, which offers once_again.
		assertTrue(popup(quiz).isShowing());
		assertTrue(popup(quiz).getContentView().findViewById(R.id.games_once_again) != null);

		// a new game chosen in the 2 s after a timeout shows its options once
		popup(quiz).getContentView().findViewById(R.id.games_once_again).performClick();
		waitFor(() -> text(quiz, R.id.answer_options_amount).equals("题目1"));
		// 30.5 s runs the clock out and leaves the timeout popup within its 2 s of self-closing
		// when back and new game are pressed.
		idle(30500);
		backKey(quiz);
		backKey(quiz);
		popup(quiz).getContentView().findViewById(R.id.games_new_games).performClick();
		waitFor(() -> text(quiz, R.id.answer_options_resttimes).equals("30"));
		// The fresh game still shows 8 options, not a second set added by the closing timeout
		// popup.
		assertEquals(8, ((ViewGroup) quiz.findViewById(R.id.answer_question_options)).getChildCount());
	}

	@Test
	public void quizGuestIsAskedToLogInAndClaimsThePrizeAfterwards() throws Exception {
		ActivityController<GameAnswerAction> controller = openQuiz();
		GameAnswerAction quiz = controller.get();
		// A guest answers all six right, waiting each time for the question number label to move
		// on.
		for (int i = 0; i < 6; i++) {
			String number = "题目" + (i + 1);
			waitFor(() -> text(quiz, R.id.answer_options_amount).equals(number));
			answer(quiz, i, true);
		}
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog win = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("恭喜您! 登陆去领取奖品吧!", shadowOf(win).getTitle().toString());
		assertEquals("20 元购物券一张", shadowOf(win).getMessage().toString());
		// Claiming the prize as a guest shows a login toast and starts UserActivity.
		win.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		follow(quiz, UserActivity.class);
		logIn("13800000001");

		controller.pause().resume(); // back from the login screen: award_prize
		waitFor(() -> "领取成功".equals(ShadowToast.getTextOfLatestToast()));
		// After award_prize succeeds, the options area is hidden.
		assertEquals(View.GONE, quiz.findViewById(R.id.answer_options).getVisibility());
	}

	private static void shake(GamesActivity games) {
		SensorManager sensors = (SensorManager) games.getSystemService(Context.SENSOR_SERVICE);
		// One accelerometer event with 15 on the y axis; the asserts that follow rely on it
		// counting as a shake.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {0, 15, 0}).setTimestamp(1).build());
	}

	private static Object field(Class<?> type, Object o, String name) throws Exception {
		// Reads a private field declared on exactly this class; inherited fields are not found.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Shakes (sound and vibration), waits for the reward reply (if late, the server holds it until the animation is over), lets the animation end and returns the result dialog's text. */
	private static String shakeForResult(GamesActivity games, boolean late) throws Exception {
		Fragment game = current(games);
		// When late, the shop server object's monitor is held through the shake and 3 s of
		// animation time; otherwise the fragment's monitor is held.
		synchronized (late ? server : game) {
			shake(games);
			// A shake starts the sound and vibrates for 200 ms.
			assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) field(ShakeGameFragment.class, game, "mediaPlayer")).getState());
			assertEquals(200, shadowOf((Vibrator) games.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
			idle(late ? 3000 : 0);
		}
		// resultCode stays -1 until the reward reply arrives.
		waitFor(() -> (Integer) field(ShakeGameFragment.class, game, "resultCode") != -1);
		// 3 s more so the animation ends and the result dialog appears.
		idle(3000);
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(result).getMessage().toString();
		result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		return message;
	}

	@Test
	public void shakeSpendsTheDaysTriesOnNothingAndPrizes() throws Exception {
		logIn("13800000002");
		ActivityController<GamesActivity> first = openShake();
		// The first screen learns of 3 tries and is paused; a second screen opened later also
		// starts with 3.
		waitFor(() -> "今天还有3次机会".equals(ShadowToast.getTextOfLatestToast()));
		first.pause();
		ShadowToast.reset();
		ActivityController<GamesActivity> second = openShake();
		GamesActivity games = second.get();
		waitFor(() -> "今天还有3次机会".equals(ShadowToast.getTextOfLatestToast()));

		// Three shakes on the second screen use up the day's 3 tries.
		assertEquals("什么都没有0~再接再厉。", shakeForResult(games, false));
		assertEquals("恭喜你！获得5 元购物券", shakeForResult(games, true)); // a late prize is still shown
		assertEquals("什么都没有0~再接再厉。", shakeForResult(games, false));
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		shake(games); // none left here: a toast, no request and no dialog
		idle(3000);
		assertEquals("今天次数已用完", ShadowToast.getTextOfLatestToast());
		// The same dialog is still the latest, proving no new result dialog was shown.
		assertTrue(last == ShadowAlertDialog.getLatestAlertDialog());

		// the first screen still counts 3 tries; the server says none are left
		second.pause();
		first.resume();
		// The first screen still counts 3 tries, so it asks the server, which answers that none
		// are left.
		assertEquals("今天次数已用完，请明天再来吧。", shakeForResult(first.get(), false));
	}

	@Test
	public void orderShakeUsesTheOrdersTriesAndEndsWithItsPrize() throws Exception {
		logIn("13800000001");
		GamesActivity games = openGames().get();
		((BaseFragment) current(games)).replaceFragment(R.id.framelayout_games_activity, games,
				ShakeGameFragment.newInstance("1001", "FREE01"));
		// Runs the replaceFragment transaction for order 1001 so its title is shown.
		idle(0);
		assertEquals("无敌幸运星", text(current(games).getView(), R.id.shake_title_text));
		// An order's game reports the order's own tries, 2 here.
		waitFor(() -> "该订单还有2次机会".equals(ShadowToast.getTextOfLatestToast()));
		ShakeGameFragment.newInstance(null, null); // another game's instance leaves this one's order alone
		assertEquals("什么都没有0~再接再厉。", shakeForResult(games, false));
		assertEquals("本单免单", shakeForResult(games, false));
		shake(games);
		// After the prize, another shake only shows a toast.
		assertEquals("您已中奖，该订单已无法参与该活动！", ShadowToast.getTextOfLatestToast());
		// The player is taken before leaving, since the fragment leaves the frame.
		MediaPlayer player = (MediaPlayer) field(ShakeGameFragment.class, current(games), "mediaPlayer");
		tap(games, R.id.back_img_view_top_layout_shake); // leaving the game releases its sound
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void shakeSendsAGuestToLogInAndShowsAServerErrorWithoutACrash() {
		GamesActivity guest = openShake().get();
		// A guest gets a login toast and is sent to UserActivity.
		assertEquals("请先登陆", ShadowToast.getTextOfLatestToast());
		follow(guest, UserActivity.class);

		UserConfig unknown = new UserConfig(); // a user the server does not know
		// An id the server does not know makes the tries request fail, which shows the
		// fail_for_get_data dialog and a toast.
		unknown.user_id = "1";
		NorreNorApp.getInstance().userConfig = unknown;
		GamesActivity games = openShake().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("数据获取失败", ShadowToast.getTextOfLatestToast());
		assertEquals(games.getString(R.string.fail_for_get_data),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Shaking after that failure shows the tries-used-up toast instead of crashing.
		shake(games);
		idle(3000);
		assertEquals("今天次数已用完", ShadowToast.getTextOfLatestToast());
	}
}
