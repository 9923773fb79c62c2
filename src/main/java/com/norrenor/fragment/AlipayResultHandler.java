/*
 * Handles the payment result posted as a message whose obj is the raw result string. For what 1 it
 * hides the host's pay progress, extracts the status code, verifies the signature through
 * ResultChecker, and then shows a sign-failed dialog, a failure dialog, or a success toast
 * followed by the host's onPaySuccess. Any parsing or checking exception shows the raw string in a
 * dialog instead. A non-String obj is only logged.
 */
package com.norrenor.fragment;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.norrenor.R;
import com.norrenor.alipay.DialogHelper;
import com.norrenor.alipay.ResultChecker;

class AlipayResultHandler extends Handler {
    final SliderWebFragment host;

    AlipayResultHandler(SliderWebFragment host) {
        this.host = host;
    }

    public void handleMessage(Message msg) {
        try {
            String ResultPrice = (String) msg.obj;
            switch (msg.what) {
                case 1:
                    this.host.payHelper.hideProgress();
                    try {
                        String resultInfo = ResultPrice;

                        String strsStatus = "resultStatus=";
                        int imemoStart = resultInfo.indexOf("resultStatus=");

                        imemoStart += strsStatus.length();

                        // Example: for "resultStatus={9000};memo={}", indexOf gives 0 and adding
                        // the 13-character prefix gives 13 (the "{"). "};memo=" is found at 18, so
                        // substring(14, 18) yields "9000". If either marker is missing, the
                        // indices go negative or out of order and substring throws into the catch
                        // below.
                        int imemoEnd = resultInfo.indexOf("};memo=");

                        // 跳过 "resultStatus={" 中的 "{"
                        String resultStatus = resultInfo.substring(
                                imemoStart + 1, imemoEnd);

                        ResultChecker resultPrice = new ResultChecker(ResultPrice);
                        // The signature is checked before the status is looked at, so a bad
                        // signature gets the sign-failed dialog even with status 9000. Any other
                        // status goes to the failure dialog with its code appended.
                        int retVal = resultPrice.checkSign();
                        if (retVal == 1) {

                            DialogHelper.showDialog(this.host.activity, "提示",
                                    this.host.activity.getResources().getString(
                                            R.string.check_sign_failed),
                                    android.R.drawable.ic_dialog_alert);
                        } else {
                            if (resultStatus.equals("9000")) {
                                Toast mToast = Toast.makeText(host.activity, "支付成功，感谢您对示例公司的支持！", Toast.LENGTH_SHORT);
                                mToast.show();

                                this.host.onPaySuccess();

                            } else {
                                DialogHelper.showDialog(this.host.activity, "提示",
                                        "支付失败。交易状态码:"+resultStatus,
                                        R.drawable.infoicon);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        DialogHelper.showDialog(this.host.activity, "提示", ResultPrice,
                                R.drawable.infoicon);
                    }
                    break;
                case 0:
                default:
                    break;
            }

            super.handleMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
