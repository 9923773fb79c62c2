/*
 * Robolectric tests open the web shell activity and push an order page's pay url through its
 * WebViewClient, then check the alerts, toasts, logs and started activities the two payment paths
 * produce. payOrder builds the activity on its first call only and reuses the view and client, so
 * later calls in a test go through the same fragment. RsaSigner and ResultChecker are also tested
 * directly, and the static UnionPay plugin flag is reset after every test.
 */
package com.norrenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norrenor.activity.WebViewActivity;
import com.norrenor.alipay.PayTask;
import com.norrenor.alipay.ResultChecker;
import com.norrenor.alipay.RsaSigner;
import com.norrenor.util.AppState;
import com.norrenor.util.PayHelper;
import com.unionpay.UPPayAssistEx;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Paying an order from the web shell's order page: Alipay (appowj=1) and UnionPay (appowj=2). */
public class PayTest extends AppTestBase {
	private WebViewActivity activity;
	private WebView view;
	private WebViewClient client;

	/** Opens the web shell and follows the order page's pay link, as a tap on it does. */
	private void payOrder(String query) {
		// Only the first call builds the activity; homeUrl must be set before that so the shell
		// loads the server root.
		if (activity == null) {
			AppState.homeUrl = server.baseUrl() + "/";
			activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
			waitFor(() -> true);
			view = (WebView) activity.findViewById(R.id.fashion_news_detail_info);
			client = shadowOf(view).getWebViewClient();
		}
		String url = server.baseUrl() + "/order?act=pay&" + query;
		// The pay url goes through the same two callbacks a tap and the page load would trigger.
		client.shouldOverrideUrlLoading(view, url);
		client.onPageFinished(view, url);
	}

	private static String alertText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns "" when no alert is shown, so the startsWith and equals checks can be polled
		// safely.
		return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static ProgressDialog progress() {
		// Returns the first shown ProgressDialog, or null when there is none.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog) {
				return (ProgressDialog) d;
			}
		}
		return null;
	}

	@After
	public void pluginGone() {
		// The plugin flag is static and would carry over into the next test.
		UPPayAssistEx.setPluginInstalled(false);
	}

	@Test
	public void alipayUnpaidAnswerShowsFailureWithStatus() {
		// Without a queued answer the payment fails, and the alert carries the status code 6001
		// from the answer.
		payOrder("id=1001&appowj=1");
		waitFor(() -> alertText().startsWith("支付失败"));
		assertEquals("支付失败。交易状态码:6001", alertText());
		assertEquals("正在支付", String.valueOf(shadowOf(progress()).getMessage()));
		assertFalse(progress().isShowing());
	}

	@Test
	public void mealOrderStringIsSignedWithQuotedFields() {
		payOrder("order_type=meal&id=2001&appowj=1");
		waitFor(() -> !ShadowLog.getLogsForTag("orderInfo:").isEmpty());
		String info = ShadowLog.getLogsForTag("orderInfo:").get(0).msg;
		assertTrue(info, info.contains("&out_trade_no=\"20240501200100\"&subject=\"家庭晚餐套餐\""
				+ "&body=\"订单号：20240501200100\"&total_fee=\"88.00\"&notify_url=\""));
		// The whole string must be quoted fields ending in the RSA sign and sign_type.
		assertTrue(info, info.matches("partner=\".*\"&sign=\"[^\"]+\"&sign_type=\"RSA\""));
		// Reordered parameters must give the same trade number, so the order is parsed by name,
		// not by position.
		payOrder("id=2001&order_type=meal&appowj=1"); // the same order, its parameters in another order
		waitFor(() -> ShadowLog.getLogsForTag("orderInfo:").size() > 1);
		assertTrue(ShadowLog.getLogsForTag("orderInfo:").get(1).msg.contains("&out_trade_no=\"20240501200100\""));
	}

	@Test
	public void progressClosesWhenTheNextPageFinishes() {
		payOrder("id=1001&appowj=1");
		waitFor(() -> alertText().startsWith("支付失败"));
		// payHelper is private to the web fragment, so it is read by reflection to start a payment
		// directly.
		PayHelper helper = ReflectionHelpers.getField(activity.getSupportFragmentManager()
				.findFragmentByTag("com.norrenor.fragment.WebFragment"), "payHelper");
		helper.pay();
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown instanceof ProgressDialog && shown.isShowing());
		// Any page finishing must close the progress dialog opened by pay().
		client.onPageFinished(view, server.baseUrl() + "/page/orders");
		assertFalse(shown.isShowing());
	}

	@Test
	public void alipaySuccessToastsAndReloadsThePage() {
		// Status 9000 with an empty result leads to the success toast and a page reload.
		PayTask.answerNextPayWith("resultStatus={9000};memo={};result={}");
		payOrder("id=1002&appowj=1");
		waitFor(() -> shadowOf(view).getReloadInvocations() > 0);
		assertEquals("支付成功，感谢您对示例公司的支持！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alipayResultWhoseSignDoesNotCheckShowsSignFailed() {
		// This result part has a sign that does not verify, so the sign-failed alert shows and the
		// page does not reload.
		PayTask.answerNextPayWith("resultStatus={9000};memo={};result={partner=\"p\"&success=\"true\""
				+ "&sign_type=\"RSA\"&sign=\"c2lnbg==\"}");
		payOrder("id=1002&appowj=1");
		String failed = activity.getString(R.string.check_sign_failed);
		waitFor(() -> alertText().equals(failed));
		assertEquals(0, shadowOf(view).getReloadInvocations());
	}

	@Test
	public void resultCheckerNeedsASignedRsaPart() {
		// Both a failed status with no result and a result without sign_type give
		// RESULT_INVALID_PARAM.
		assertEquals(ResultChecker.RESULT_INVALID_PARAM,
				new ResultChecker("resultStatus={6001};memo={};result={}").checkSign());
		assertEquals(ResultChecker.RESULT_INVALID_PARAM,
				new ResultChecker("resultStatus={9000};memo={};result={a=\"1\"&sign=\"x\"}").checkSign());
	}

	@Test
	public void signatureVerifiesWithThePublicHalfOnly() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair pair = gen.generateKeyPair();
		// a key given in lines, as Base64 keys often are
		String priv = Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.DEFAULT);
		String pub = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
		String sign = RsaSigner.sign("partner=\"1\"&total_fee=\"9.50\"", priv);
		assertTrue(RsaSigner.verify("partner=\"1\"&total_fee=\"9.50\"", sign, pub));
		// Changing the fee or using another key pair must both fail verification.
		assertFalse(RsaSigner.verify("partner=\"1\"&total_fee=\"0.01\"", sign, pub));
		String otherPub = Base64.encodeToString(gen.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
		assertFalse(RsaSigner.verify("partner=\"1\"&total_fee=\"9.50\"", sign, otherPub));
	}

	@Test
	public void unionPayWithoutPluginOffersToInstallIt() {
		payOrder("id=1002&appowj=2");
		waitFor(() -> alertText().startsWith("完成购买需要安装银联支付控件"));
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		// Dismissing the first offer must not prevent a second offer on the next pay.
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 取消
		waitFor(() -> true);
		assertFalse(first.isShowing());
		payOrder("id=1002&appowj=2");
		waitFor(() -> alertText().startsWith("完成购买"));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> true);
		assertFalse(offer.isShowing());
	}

	@Test
	public void unionPayResultReachesTheWebFragment() {
		// With the plugin installed, the pay intent carries a 20-digit tn.
		UPPayAssistEx.setPluginInstalled(true);
		payOrder("id=1001&appowj=2");
		ShadowActivity shadow = shadowOf(activity);
		waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(UPPayAssistEx.PAY_ACTION, started.intent.getAction());
		assertTrue(started.intent.getStringExtra("tn").matches("\\d{20}"));
		// Each result reaches the fragment through the activity; a fail and a cancel show
		// different alert messages.
		shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("pay_result", "fail"));
		assertEquals("支付失败！", alertText());
		assertEquals("支付结果通知", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent().putExtra("pay_result", "cancel"));
		assertEquals("用户取消了支付", alertText());
		// This url has no act=pay, yet it still starts a UnionPay payment.
		String idFirst = server.baseUrl() + "/order?id=1001&appowj=2";
		client.shouldOverrideUrlLoading(view, idFirst);
		client.onPageFinished(view, idFirst);
		waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
	}
}
