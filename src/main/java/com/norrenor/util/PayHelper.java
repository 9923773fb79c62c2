/*
 * Starts payment for one order, through Alipay in pay() or UnionPay in startUnionPay(tn). pay()
 * builds the order text, signs it with signOrder, URL-encodes only the signature, appends it with
 * getSignType and hands the string to PayTask with the caller's handler. When UnionPay reports its
 * plugin missing, a dialog offers PluginInstallListener, which uses copyAsset and activity.
 * progressDialog is shared between pay() and hideProgress().
 */
package com.norrenor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.norrenor.R;
import com.norrenor.alipay.AlipayEnvChecker;
import com.norrenor.alipay.DialogHelper;
import com.norrenor.alipay.PayTask;
import com.norrenor.alipay.RsaSigner;
import com.unionpay.UPPayAssistEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

public class PayHelper {

	private static final String PARTNER = "YOUR_PARTNER_ID";
	// 收款账户与合作者身份相同
	private static final String SELLER = PARTNER;
	private static final String NOTIFY_URL = "http://shop.example/order.php?token=YOUR_TOKEN";

	Activity activity;
	private Handler handler;

	public PayHelper(Activity activity,String outTradeNo, String totalFee, String subject,
			Handler handler) {
		super();
		this.activity = activity;
		this.subject = subject;
		this.orderId = outTradeNo;
		this.totalFee = totalFee;
		this.handler = handler;
	}

	/**
	 * Holds the payment progress dialog opened by pay() until hideProgress dismisses it; null when
	 * none is showing.
	 */
	private ProgressDialog progressDialog = null;
	private String orderId;
	private String subject;
	private String totalFee;

	// 将字符串strIn中的第offset字符被strChar替换
	private String replaceCharAt(int offset, String strIn, char strChar) {
		// offset is 1-based: replaceCharAt(2, "abc", 'x') deletes index 1 and inserts there,
		// giving "axc"; offset 0 or beyond the length throws StringIndexOutOfBoundsException.
		StringBuffer buf = new StringBuffer(strIn);
		buf.deleteCharAt(offset - 1);
		buf.insert(offset - 1, strChar);
		return buf.toString();
	}

	// 把assets目录下的文件拷贝到指定路径
	boolean copyAsset(Context context, String fileName, String destFilePath) {
		// Returns true only when the asset was read to its end and written without an IOException;
		// an existing destination is truncated by FileOutputStream, and both streams are closed in
		// finally.
		boolean bRet = false;
		InputStream ips = null;
		OutputStream ops = null;
		try {

			ips = context.getAssets().open(fileName);
			File fi = new File(destFilePath);
			fi.createNewFile();
			ops = new FileOutputStream(fi);
			byte[] buf = new byte[1024];
			int howMuch = 0;
			while ((howMuch = ips.read(buf)) > 0) {
				ops.write(buf, 0, howMuch);
			}

			bRet = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ops != null)
					ops.close();
				if (ips != null)
					ips.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bRet;
	}

	/**
	 * 检查是否配置了partner和seller
	 * 
	 */
	private boolean hasPartnerConfig() {
		boolean hasP = (PARTNER != null)
				&& (PARTNER.length() > 0);

		boolean hasS = (SELLER != null)
				&& (SELLER.length() > 0);

		return hasP && hasS;
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param rsaAlgorithm
	 *            签名方式（未使用）
	 * @param content
	 *            待签名订单信息
	 * @return 签名
	 */
	String signOrder(String rsaAlgorithm, String content) {
		// rsaAlgorithm is not read. The key passed to RsaSigner.sign is the embedded string run
		// through StringUtils.shiftChars, then with the characters at 1-based positions 34, 62,
		// 75, 110, 155 and 180 overwritten by replaceCharAt in that order.
		String key = StringUtils.shiftChars("sRJJDehJCBEBOChlriljH8x/CBRFGBBTDBqBxhhKdBhFBBpHCBOngGPuVm3dyNtoYA[mNRXTWDNe0KwYsY6nJA5AXGSR5TcNG4h687VG5yyOI7w/DmxsI2/4/CpODcMdRxV2532ugcpJYiucZW2Di055sS[ruQ2Oy4jEN[jTDF4U3Bn.UTF[rjUVyVYfno85LkBcyzDc3slQSrosdMXdulBTdLyYWBhNCBBFDhZCgVjE0n/2s835Lb33x/ZgsLLS6cdLuBQZj6Gxb0pMSJ06ZwZLynnXtTs/dJv1tCOCo8oiIhvb.Z66*zLZEKCvASR*rvNxd6[Qf/EsFxXmfQhfMYf5cj1CqWU[j6zAdd[lqC[ZLE[rCz6fZXw.NvK3ClirbEugRXDNPfGCxKJGfHRKCBQ6BOCppr5fc3CwwrFvnvNiwXnTiBncOR*23DsFJoRRnJsIUljrAEPbG67Lt4v1TbyeefYnLU2epskWQPIW[YIdDRREbtFT.IO*kAbpjfYOoROfpZv2cmFM.HCiXV3JZMSIXZOiuT0IX7D55766IYvxmThfUPnNQnxzGIFZmtP1kp77UBlBFiV5o[D8gpyHBEXn/KgqEgF4kXNReKPmftMdo1yqHO4NJDuRfN8/2whr5Mr0Pb.oBjXVeehoh*[fW0KlR4BxUBlCTGzMoQq[xsb3/2MSHTS.sGK.H7lPo7FrL\teUS6lNfHXsqE[Lfn7HhLR47VygxOE0pDnVOBR1rTvReY8L8w3wkEBlFBuT6ZuF*vt4xUrWKB3Dl4H2[q6KgS6kKQNxk3s2x[t.TmGRS1X2TAoDnXZ.Lm.DZVGkGkIg6*hidJ54MPMgfeJB<<\td");
		key = replaceCharAt(34, key, 'm');
		key = replaceCharAt(62, key, 'j');
		key = replaceCharAt(75, key, 's');
		key = replaceCharAt(110, key, 't');
		key = replaceCharAt(155, key, 'e');
		key = replaceCharAt(180, key, 'u');
		return RsaSigner.sign(content, key);
	}

	/**
	 * 调用支付宝进行支付
	 * 
	 */
	public void pay() {
		// 检测安全支付服务是否安装
		AlipayEnvChecker envChecker = new AlipayEnvChecker(activity);
		// When the checker reports the service missing, pay returns without building or signing
		// anything.
		boolean isExist = envChecker.checkService();
		if (!isExist) {
			return;
		}

		if (!hasPartnerConfig()) {
			DialogHelper.showDialog(
					activity,
					"提示",
					"缺少partner或者seller，请在src/com/alipay/android/appDemo4/Config.java中增加。",
					R.drawable.infoicon);
		} else {
			// 根据订单信息开始进行支付
			try {
				// The signature covers exactly the buildOrderInfo text; sign and sign_type are
				// appended afterwards, so the final string reads
				// orderInfo&sign="..."&sign_type="RSA".
				String orderInfo = buildOrderInfo();

				String signType = getSignType();
				String strsign = signOrder(signType, orderInfo);
				Log.v("sign:", strsign);
				// 仅需对sign 做URL编码
				strsign = URLEncoder.encode(strsign);
				StringBuilder payInfo = new StringBuilder(orderInfo);
				payInfo.append("&sign=").append("\"").append(strsign)
						.append("\"").append("&").append(getSignType());
				String strPayInfo = payInfo.toString();
				Log.v("orderInfo:", strPayInfo);
				// 调用安全支付接口
				PayTask task = new PayTask();
				// The handler receives the result under code 1; on a successful launch any earlier
				// progress dialog is dismissed first, so progressDialog refers only to the new
				// one.
				boolean isSuccess = task.pay(strPayInfo, handler, 1,
						activity);
				if (isSuccess) {
					hideProgress();
					progressDialog = DialogHelper.showProgress(activity, null,
							"正在支付", false, true);
				}
			} catch (Exception ex) {

				Toast.makeText(activity, R.string.remote_call_failed,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	// 启动银联支付
	public void startUnionPay(String tn) {
		// A return of 2 or -1 opens the install prompt; its negative button, labeled OK, runs
		// PluginInstallListener, while the positive button, labeled cancel, only dismisses.
		int ret = UPPayAssistEx.startPay(activity, null, null, tn, "00");
		// 返回值为2或-1时提示安装支付控件
		if (ret == 2 || ret == -1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("提示");
			builder.setMessage("完成购买需要安装银联支付控件，是否安装？");
			builder.setNegativeButton("确定", new PluginInstallListener(
					this));
			builder.setPositiveButton("取消", new CancelClickListener(this));
			builder.create().show();
		}
	}

	/**
	 * 创建订单信息
	 * 
	 */
	String buildOrderInfo() {
		// Builds quoted key=value pairs joined by &; with orderId "A1" and totalFee "0.01" it
		// contains out_trade_no="A1", body="订单号：A1" and total_fee="0.01".
		StringBuilder orderInfo = new StringBuilder();
		orderInfo.append("partner=\"").append(PARTNER).append("\"").append("&");
		orderInfo.append("seller=\"").append(SELLER).append("\"");
		orderInfo.append("&");
		orderInfo.append("out_trade_no=\"").append(orderId).append("\"");
		orderInfo.append("&");
		orderInfo.append("subject=\"").append(subject).append("\"");
		orderInfo.append("&");
		orderInfo.append("body=\"订单号：").append(orderId).append("\"");
		orderInfo.append("&");
		orderInfo.append("total_fee=\"").append(totalFee).append("\"");
		orderInfo.append("&");
		orderInfo.append("notify_url=\"").append(NOTIFY_URL).append("\"");
		return orderInfo.toString();
	}

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	String getSignType() {
		// Returns the whole key=value fragment, so pay() can append it directly to the payment
		// string.
		return "sign_type=\"RSA\"";
	}

	public void hideProgress() {
		try {
			// Clearing the field after dismiss makes repeated calls do nothing; exceptions from
			// dismiss are printed and swallowed.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
