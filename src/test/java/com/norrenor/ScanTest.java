/*
 * Drives the barcode scanner end to end under Robolectric. A web shell is opened and paused,
 * Settings is opened over it and its scan entry tapped, and the capture screen is built from the
 * exact intent Settings asked to start for a result. Camera preview frames are drawn from a code
 * encoded with ZXing and pushed through the shadow camera. The tests then check the beep, the
 * vibration, the result code and intent, and what Settings and the web shell do with that result.
 * The beep field is filled by a MediaPlayer create listener installed before each test, so scan
 * relies on that setup having run.
 */
package com.norrenor;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norrenor.activity.CaptureActivity;
import com.norrenor.activity.SettingActivity;
import com.norrenor.activity.WebViewActivity;
import com.norrenor.scan.camera.CameraManager;
import com.norrenor.util.AppState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scanning from Settings: the camera frames are made from codes the test encodes. */
public class ScanTest extends AppTestBase {
	private ActivityController<WebViewActivity> web;
	private SettingActivity settings;
	private CaptureActivity capture;
	private ShadowMediaPlayer beep;

	@Before
	public void beepIsKnown() {
		// Gives every data source a 100 ms duration and no preparation delay, so the shadow player
		// can be prepared and started for the beep.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// Keeps the shadow of the most recently created player; scan treats it as the beep, so the
		// capture screen's last created player must be the beep.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> beep = shadow);
	}

	/** Opens the web shell, then Settings over it, taps "scan" and shows the code to the camera. */
	private void scan(BitMatrix code) throws Exception {
		// Points the shell's home at the test server so that the page it loads is one the server
		// answers.
		AppState.homeUrl = server.baseUrl() + "/";
		web = Robolectric.buildActivity(WebViewActivity.class).setup();
		waitFor(() -> true);
		// Pausing the shell leaves Settings in front, as when Settings is opened from it;
		// shownPage resumes the shell later.
		web.pause();
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.layout_icon_take_pic_setting).performClick();
		// Reusing the intent Settings asked to start gives the capture screen the same extras, and
		// receiveResult can later match it to this request.
		Intent request = shadowOf(settings).peekNextStartedActivityForResult().intent;
		ActivityController<CaptureActivity> cc = Robolectric.buildActivity(CaptureActivity.class, request).setup();
		capture = cc.get();
		// The preview surface is never created by the framework here, so the callback is called by
		// hand to open the camera.
		capture.surfaceCreated(((SurfaceView) capture.findViewById(R.id.preview_view)).getHolder());
		// Reads the camera field of the CameraManager singleton by reflection to reach the shadow
		// camera that the preview callbacks go through.
		Camera camera = ReflectionHelpers.getField(CameraManager.getInstance(), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The preview is landscape, w wide and h high, and the frame holds one luminance byte per
		// pixel, w * h bytes in all.
		int w = size.width, h = size.height;
		// draw the code upright (h wide, w high) and centred, then lay it into the landscape frame
		byte[] frame = new byte[w * h];
		// 255 is full luminance, so every pixel the code leaves unset stays white.
		Arrays.fill(frame, (byte) 255);
		// a frame without a code: the decoder asks the camera for the next one
		shadowOf(camera).invokePreviewCallback(frame.clone());
		// The handler is waited for so the coded frame has somewhere to go when it arrives.
		Object preview = ReflectionHelpers.getField(CameraManager.getInstance(), "previewCallback");
		waitFor(() -> ReflectionHelpers.getField(preview, "handler") != null);
		// With a 640×480 preview and a 140×140 QR code, x0 = (480 - 140) / 2 = 170 and y0 = (640 -
		// 140) / 2 = 250.
		int x0 = (h - code.getWidth()) / 2, y0 = (w - code.getHeight()) / 2;
		for (int ux = 0; ux < code.getWidth(); ux++) {
			for (int uy = 0; uy < code.getHeight(); uy++) {
				if (code.get(ux, uy)) {
					// Upright point (x0 + ux, y0 + uy) goes to landscape row h - 1 - (x0 + ux) and
					// column y0 + uy; in the 640×480 example, module (0, 0) lands at row 309,
					// column 250, index 309 * 640 + 250.
					frame[(h - 1 - (x0 + ux)) * w + y0 + uy] = 0;
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		// The capture screen finishes once a frame decodes, so this wait also proves the code was
		// read.
		waitFor(() -> capture.isFinishing());
		assertTrue(beep.isReallyPlaying());
		// Tearing the capture screen down is what releases the player checked next.
		cc.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, beep.getState()); // the player is released
		assertEquals(109, shadowOf(capture).getResultCode());
		// Hands the capture result to Settings as the platform would, so Settings acts on it just
		// as after a real scan.
		shadowOf(settings).receiveResult(request, 109, shadowOf(capture).getResultIntent());
	}

	/**
	 * The text shown is the barcode format, a colon, then the decoded text.
	 */
	private String resultText() {
		return ((TextView) capture.findViewById(R.id.txtResult)).getText().toString();
	}

	/** The page the web shell loads once it is back in front. */
	private String shownPage() {
		// Resuming the shell is what makes it load the page the scan chose.
		web.resume();
		WebView view = (WebView) web.get().findViewById(R.id.fashion_news_detail_info);
		waitFor(() -> true);
		return shadowOf(view).getLastLoadedUrl();
	}

	@Test
	public void qrCodeWithUrlOpensThatPageInTheWebShell() throws Exception {
		String url = server.baseUrl() + "/goods?id=2";
		scan(new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 140, 140));
		Vibrator vibrator = (Vibrator) capture.getSystemService(Vibrator.class);
		assertEquals(200L, shadowOf(vibrator).getMilliseconds());
		assertEquals("QR_CODE:" + url, resultText());
		// The "keywords" extra carries the decoded text alone, without the format prefix.
		assertEquals(url, shadowOf(capture).getResultIntent().getStringExtra("keywords"));
		assertTrue(settings.isFinishing());
		assertEquals(url, shownPage());
	}

	@Test
	public void wwwTextGetsHttpInFront() throws Exception {
		scan(new QRCodeWriter().encode("www.shop.example/a", BarcodeFormat.QR_CODE, 140, 140));
		assertTrue(settings.isFinishing());
		assertEquals("http://www.shop.example/a", shownPage());
	}

	@Test
	public void ean13GoodsNumberOpensTheGoodsPage() throws Exception {
		// A 170×60 EAN-13 image; the server maps this number to goods id 2.
		scan(new EAN13Writer().encode("6901234567908", BarcodeFormat.EAN_13, 170, 60));
		assertEquals("EAN_13:6901234567908", resultText());
		// Settings finishes only after the number has been looked up on the server, so this waits
		// instead of asserting at once.
		waitFor(() -> settings.isFinishing());
		assertTrue(shownPage().endsWith("/goods?id=2"));
	}

	@Test
	public void unknownGoodsNumberShowsTheServersMessage() throws Exception {
		// A number the server does not know: Settings shows the server's message in a dialog and
		// stays open.
		scan(new EAN13Writer().encode("4006381333931", BarcodeFormat.EAN_13, 170, 60));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("没有找到该商品", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(settings.isFinishing());
	}

	@Test
	public void scannerClosesAfterFiveIdleMinutes() {
		// Opened without a scan request and fed no frames, so only the idle timer can close it.
		capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		// Four minutes is still under the limit; one more minute reaches five and the screen
		// finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		assertFalse(capture.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(capture.isFinishing());
	}
}
