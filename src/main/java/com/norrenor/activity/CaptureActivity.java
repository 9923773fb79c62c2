/*
 * Barcode scanning screen: the preview surface drives camera setup, a CaptureActivityHandler runs
 * decoding, and handleDecode receives the result. onResume opens the camera at once if the surface
 * survived a pause and otherwise waits for surfaceCreated; onPause stops the handler and closes
 * the camera, so each resume rebuilds both. On a decode it beeps (only in normal ringer mode),
 * vibrates, shows the text and returns it to the caller as the keywords extra with result code
 * 109.
 */
package com.norrenor.activity;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.Result;
import com.norrenor.R;
import com.norrenor.scan.camera.CameraManager;
import com.norrenor.scan.decode.CaptureActivityHandler;
import com.norrenor.scan.decode.InactivityTimer;
import com.norrenor.scan.view.ViewfinderView;
import com.norrenor.util.ApiUtils;
import com.norrenor.util.AppState;

import java.io.IOException;
import java.util.Vector;

public class CaptureActivity extends BaseFragmentActivity implements SurfaceHolder.Callback {
	private CaptureActivityHandler captureHandler;
	private ViewfinderView viewfinderView;
	/**
	 * True between surfaceCreated and surfaceDestroyed; it tells onResume whether the camera can
	 * be opened right away.
	 */
	private boolean hasSurface;
	private Vector decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;
	private TextView resultTextView;

	private final MediaPlayer.OnCompletionListener beepCompletionListener = new RewindOnCompletionListener(
			this);

	/**
	 * If the driver fails to open, the method returns without a handler, so no decoding starts.
	 * The handler is built at most once per resume, because onPause sets it back to null.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.getInstance().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		if (captureHandler == null) {
			captureHandler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	/**
	 * Prepares the {@link #mediaPlayer} for the beep when {@link #playBeep}
	 * is set.
	 */
	private void initBeepSound() {
		// At most one player exists per activity. It stays null when beeps are off or the sound
		// fails to load, and playBeepAndVibrate checks for that.
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepCompletionListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				// The beep plays at one tenth of full volume on both channels.
				mediaPlayer.setVolume(0.10f, 0.10f);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	private void playBeepAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) this
					.getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(200L);
		}
	}

	/**
	 * Handler scan result
	 * 
	 * @param result
	 * @param barcode
	 */
	public void handleDecode(Result result, Bitmap barcode) {
		// Each decode counts as activity for inactivityTimer, and the captured bitmap is drawn
		// over the viewfinder before the feedback plays.
		inactivityTimer.onActivity();
		viewfinderView.drawResultBitmap(barcode);
		playBeepAndVibrate();
		String format = result.getBarcodeFormat() + "";
		int key = -1;
		if (ApiUtils.barcodeTypes.containsKey(format)) {
			key = (Integer) ApiUtils.barcodeTypes.get(format);
		}

		resultTextView.setText(result.getBarcodeFormat().toString() + ":"
				+ result.getText());
		ApiUtils.log(Log.DEBUG, "tag", result.getBarcodeFormat().toString()
				+ ":" + result.getText());
		Intent intent = new Intent();
		intent.putExtra("keywords", "" + result.getText());
		// Finishing right after setting the result means each launch returns one scan.
		this.setResult(109, intent);
		finish();
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getCaptureHandler() {
		return captureHandler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_capture_main);

		// 初始化 CameraManager
		CameraManager.init(getApplication());

		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		resultTextView = (TextView) findViewById(R.id.txtResult);

		// Starting false makes the first onResume install the surface callback instead of opening
		// the camera.
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		// The player exists only if initBeepSound managed to build it.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// quitSynchronously stops decoding before the camera closes, and clearing the handler lets
		// initCamera create a new one on the next resume.
		if (captureHandler != null) {
			captureHandler.quitSynchronously();
			captureHandler = null;
		}
		CameraManager.getInstance().closeDriver();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Back-key mode 8 makes onBackPressed finish this activity.
		AppState.requestType = 8;

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Silent and vibrate ringer modes turn the beep off, while vibration stays on in every
		// mode.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard stops the camera from being opened twice if this callback fires again while a
		// surface is held.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Camera teardown happens in onPause, so only the flag is cleared here.
		hasSurface = false;

	}

}
