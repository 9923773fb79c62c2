/*
 * Runs a shake-to-draw game: the accelerometer listener detects a shake, sends a draw request and
 * starts a frame animation that this class runs as its own Runnable on frameHandler. Server
 * replies come back through handleMessage, which sets rewardNum (remaining tries, -1 while
 * unknown), resultCode (-1 while waiting) and prizeName. The animation keeps polling until
 * resultCode is set, then shows a dialog. A null orderId selects the plain mode (23/25); otherwise
 * the order mode (24/26) also sends the order id and activity code. rolling blocks overlapping
 * draws, and canShake blocks new ones until the dialog is confirmed.
 */
package com.norrenor.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrenor.R;
import com.norrenor.activity.UserActivity;
import com.norrenor.application.NorreNorApp;
import com.norrenor.util.AppState;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 摇一摇游戏页面
 * */
public class ShakeGameFragment extends BaseFragment implements SensorEventListener, Runnable {
	private View rootView;
	private String orderId = null;
	private String actSn = null;
	
	public static ShakeGameFragment newInstance(String orderId, String actSn){
		ShakeGameFragment fragment = new ShakeGameFragment();
		Bundle args = new Bundle();
		args.putString("orderId", orderId);
		args.putString("actSn", actSn);
		fragment.setArguments(args);
		return fragment;
	}
	
	private SensorManager sensorManager = null;
	private Vibrator vibrator = null;
	
	private TextView shakeView = null;
	private boolean vibrateOn, soundOn;
	
	private MediaPlayer mediaPlayer;
	/**
	 * Cleared when a draw starts and set back by DismissDialogListener when the result dialog is
	 * confirmed.
	 */
	boolean canShake = true;
	
	private int[] shakeFrames = { R.drawable.shake1, R.drawable.shake2, R.drawable.shake3};
	private int[] giftFrames = {R.drawable.gift1, R.drawable.gift2, R.drawable.gift3};
	/**
	 * Animation step: 0–5 show shake frames, 6–8 show gift frames, and 9 and up wait for the
	 * result; it is reset to 0 when a draw ends.
	 */
	private int frameIndex = 0;
	private Handler frameHandler = new Handler();
	private boolean rolling = false;
	/**
	 * -1 while no result has arrived; 0 means a prize, 1 means nothing won, 2 means no tries left.
	 */
	private int resultCode = -1;
	/**
	 * -1 until the first count reply; sendRequest shows the loading dialog only in this state.
	 */
	private int rewardNum = -1;
	private String rewardMessage;
	private String prizeName = null;
	
	
	private void prepareSound() {
		if (soundOn && mediaPlayer == null) {
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(completionListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.shake_sound_male);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				// The descriptor is closed right after setDataSource. On IOException the player is
				// dropped, so playFeedback skips the sound.
				mediaPlayer.setVolume(0.1f, 0.1f);
				mediaPlayer.prepare();
			} catch (IOException ioe) {
				mediaPlayer = null;
			}
		}
	}
	
	// When the sound has finished playing, rewind to queue up another one.
	private final MediaPlayer.OnCompletionListener completionListener = new RestartOnCompletionListener(this);
	
	private void playFeedback() {
		if (soundOn && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrateOn) {
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}
	
	private static final long VIBRATE_DURATION = 200L; // 震动时间
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//标示当前进入摇一摇游戏页面
		AppState.requestType = 21;
		rootView = inflater.inflate(R.layout.shake_start, null);
		
		// 设置返回监听
		rootView.findViewById(R.id.back_img_view_top_layout_shake).setOnClickListener(new ShakeBackClickListener(this));
		TextView shakeTitleTxt = (TextView)rootView.findViewById(R.id.shake_title_text);
		if (orderId == null) {
			shakeTitleTxt.setText("摇钱树");
		}else {
			shakeTitleTxt.setText("无敌幸运星");
		}
		
		shakeView = (TextView) rootView.findViewById(R.id.textView);
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		
		
		// The remaining-count query goes out as soon as the view exists; with no logged-in user,
		// sendRequest opens the login screen instead.
		if (orderId == null) {
			sendRequest(23);
		}else {
			sendRequest(24);
		}
		
		
		return rootView;
	}
	
	@Override
	public Object handleMessage(int target, Message msg) {
		if (rootView == null) {
			return null;
		} else {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			// Targets 23 to 25 and 100 use msg.obj as text, while target 26 casts it to a
			// JSONObject directly.
			String strMsg = msg.obj.toString();
			switch (target) {
			case 23: // 查询剩余次数
				// A plain "0" means no tries left. Any other reply is parsed as JSON holding a
				// message to show and a rewardnum count.
				if ("0".equals(strMsg)) {
					activity.app.showToast("今天次数已用完");
					rewardNum = 0;
				}else {
					try {
						JSONObject jsonObject = new JSONObject(msg.obj.toString());
						activity.app.showToast(jsonObject.getString("message"));
						rewardNum = jsonObject.getInt("rewardnum");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;

			case 24: // 按订单查询剩余次数
				if ("0".equals(strMsg)) {
					activity.app.showToast("今天次数已用完");
					rewardNum = 0;
					rewardMessage = "今天次数已用完";
				}else {
					try {
						JSONObject jsonObject = new JSONObject(msg.obj.toString());
						app.showToast(jsonObject.getString("message"));
						rewardNum = jsonObject.getInt("rewardnum");
						// The order-mode count is stored one higher than reported, so a reported 0
						// still allows one draw; run() lowers the count after each draw.
						rewardNum = rewardNum + 1;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case 25: // 摇奖结果
				// "1" and "2" are result codes; any other text is taken as the prize name.
				if ("1".equals(strMsg)) {
					resultCode = 1;
				}else if("2".equals(strMsg)){
					resultCode = 2;
				}else {
					resultCode = 0;
					prizeName = strMsg;
					app.isInitialized = true;
				}
				break;

			case 26: // 按订单摇奖结果
				JSONObject object = (JSONObject) msg.obj;
				try {
					// A rewardnum field means no prize, so resultCode is 1 either way, and a count
					// of 0 also stores the message for later shakes. Example: rewardnum 0 becomes
					// 1 here, run() drops it to 0, and the next shake shows rewardMessage.
					if (object.has("rewardnum")) {
						rewardNum = object.getInt("rewardnum");
						if (rewardNum == 0) {
							rewardMessage = "今天次数已用完";
							resultCode = 1;
						}else {
							resultCode = 1;
						}
						rewardNum = rewardNum + 1;
					}else {
						rewardNum = 0;
						resultCode = 0;
						rewardMessage = "您已中奖，该订单已无法参与该活动！";
						prizeName = object.getString("message");
						app.isInitialized = true;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
				
			case 100:
				// Zeroes the count and result and removes any pending animation step, so no result
				// dialog appears for a draw in progress.
				activity.app.showToast(""+msg.obj);
				rewardNum = 0;
				resultCode = 0;
				app.isInitialized = true;
				frameHandler.removeCallbacks(this);
				break;
			default:
				break;
			}
			return super.handleMessage(target, msg);
		}
	}

	@Override
	public void sendRequest(int requestType) {
		if (activity.app.userConfig == null) {
			NorreNorApp.getInstance().showToast("请先登陆");
			Intent intent = new Intent();
			intent.setClass(activity, UserActivity.class);
			startActivity(intent);
		}else {
			if (rewardNum == -1) {
				loadingDialog.show();
			}
			Message sendMessage = handler.obtainMessage();
			JSONObject requestParams = new JSONObject();
			try {
				switch (requestType) {
				case 23:
					requestParams.put("act", "checkreward");
					break;
					
				case 24:
					requestParams.put("act", "checkreward");
					requestParams.put("order_id", orderId);
					requestParams.put("act_sn", actSn);
					break;

				case 25:
					requestParams.put("act", "reward");
					break;
					
				case 26:
					requestParams.put("act", "reward");
					requestParams.put("order_id", orderId);
					requestParams.put("act_sn", actSn);
					break;
				default:
					break;
				}
				
				// The message carries the request type in what and the JSON parameters in obj,
				// with user_id always added. A second message with the same type and parameters is
				// kept in cachedMessage.
				sendMessage.what = requestType;
				requestParams.put("user_id", activity.app.userConfig.user_id);
				sendMessage.obj = requestParams;
				sendMessage.sendToTarget();
				cachedMessage = Message.obtain(handler, requestType, requestParams);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	protected void showDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		// Not cancelable, so back presses and outside taps leave it open, and canShake is restored
		// only through the button.
		builder.setCancelable(false);

		builder.setPositiveButton("确定", new DismissDialogListener(this));
		builder.create().show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		orderId = getArguments().getString("orderId");
		actSn = getArguments().getString("actSn");
	}

	@Override
	public void onResume() {
		
		// Retries the count query when none has arrived yet, for example on returning from the
		// login screen opened by sendRequest.
		if (rewardNum == -1) {
			if (activity.app.userConfig != null) {
				if (orderId == null) {
					sendRequest(23);
				}else {
					sendRequest(24);
				}
			}
		}
		
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		// Sound plays only while the ringer is in normal mode; vibration is enabled every time.
		soundOn = true;
		if (((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			soundOn = false;
		}
		prepareSound();
		vibrateOn = true;
		
		super.onResume();
	}

	@Override
	public void onPause() {
		sensorManager.unregisterListener(this);
		super.onPause();
	}
	@Override
	public void onStop() {
		sensorManager.unregisterListener(this);
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		// Stops pending animation steps and frees the player; prepareSound builds a new one on the
		// next onResume.
		frameHandler.removeCallbacks(this);
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = null;
		super.onDestroyView();
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		float[] values = event.values;

		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			// A shake is any axis reading above 14 m/s² in magnitude. Gravity alone gives about
			// 9.8 on one axis, so the phone itself must be moved.
			if (Math.abs(values[0]) > 14 || Math.abs(values[1]) > 14 || Math.abs(values[2]) > 14) {
				if (activity.app.userConfig != null) {
					if (rewardNum <= 0) {
						if (orderId == null) {
							app.showToast("今天次数已用完");
						}else {
							app.showToast(rewardMessage);
						}
						
					}else {
						// Sets rolling and clears canShake, so repeated sensor events during the
						// animation and the dialog start no second draw.
						if (canShake && !rolling) {
							rolling = true;
							if (orderId == null) {
								sendRequest(25);
							}else {
								sendRequest(26);
							}
							
							playFeedback();
							frameHandler.post(this);
							canShake = false;
						}
					}
					
				}else {
					if (orderId == null) {
						sendRequest(23);
					}else {
						sendRequest(24);
					}
				}
				
			}
		}

	}
	
	public void run() {
		// Steps 0–5 alternate shakeFrames[0] and shakeFrames[1] every 350 ms, about 2.1 s in all.
		// Steps 6–8 then show the three gift images every 250 ms.
		if (frameIndex < 6) {
			shakeView.setBackgroundResource(shakeFrames[frameIndex % 2]);
			frameIndex++;
			frameHandler.postDelayed(this, 350);
		} else if (6 <= frameIndex && frameIndex < 9) {
			shakeView.setBackgroundResource(giftFrames[frameIndex - 6]);
			frameIndex++;
			frameHandler.postDelayed(this, 250);
		}else if (resultCode == -1) {
			if (frameIndex == 9) {
				frameHandler.postDelayed(this, 250);
				app.showToast("包裹正在打开中...");
			}else {
				frameHandler.postDelayed(this, 250);
			}
			frameIndex++;
		}else {
			shakeView.setBackgroundResource(shakeFrames[0]);
			frameIndex = 0;
			// The count drops only after a result arrives, and never below 0.
			if (rewardNum > 0) {
				rewardNum = rewardNum - 1;
			}
			
			if (resultCode == 1) {
				showDialog("什么都没有0~再接再厉。");
			}else if (resultCode == 0) {
				if (orderId == null) {
					showDialog("恭喜你！获得" + prizeName);
				}else {
					showDialog(prizeName);
				}
			}else if (resultCode == 2) {
				showDialog("今天次数已用完，请明天再来吧。");
			}
			
			// Resetting resultCode and rolling readies the next draw; canShake stays false until
			// the dialog is confirmed.
			resultCode = -1;
			rolling = false;
			return;
		}
	}
	
	
}
