/*
 * Static helpers for JSON-returning HTTP POSTs, multipart form building, log routing and WeChat
 * timeline sharing, plus a barcode format lookup. Both post methods follow one flow: an optional
 * host override from the norrenor.server system property, a new client per call, UTF-8 decoding,
 * then trimming to the outermost braces; only the timeouts differ.
 */
package com.norrenor.util;

import android.content.Context;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.norrenor.application.NorreNorApp;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiUtils {
	private static final String WX_APP_ID = "YOUR_WX_APP_ID";

	// 1: 一维码, 2: 二维码
	public final static HashMap barcodeTypes = new HashMap();
	static {
		// Keys are the enum names produced by string concatenation, such as "QR_CODE", so lookups
		// must use the format's toString value rather than the enum itself.
		barcodeTypes.put(BarcodeFormat.UPC_A + "", 1);
		barcodeTypes.put(BarcodeFormat.UPC_E + "", 1);
		barcodeTypes.put(BarcodeFormat.EAN_13 + "", 1);
		barcodeTypes.put(BarcodeFormat.EAN_8 + "", 1);
		barcodeTypes.put(BarcodeFormat.RSS_14 + "", 1);
		barcodeTypes.put(BarcodeFormat.CODE_39 + "", 1);
		barcodeTypes.put(BarcodeFormat.CODE_93 + "", 1);
		barcodeTypes.put(BarcodeFormat.CODE_128 + "", 1);
		barcodeTypes.put(BarcodeFormat.ITF + "", 1);
		barcodeTypes.put(BarcodeFormat.QR_CODE + "", 2);
	}
	
	/**
	 * A null prefix gives just the epoch milliseconds; "text" gives "text" followed by them.
	 */
	private static String appendTimestamp(String prefix) {  
        return prefix == null ? String.valueOf(System.currentTimeMillis())  
                : prefix + System.currentTimeMillis();  
    }  

	/**
	 * Returns null when execution throws ClientProtocolException or IOException; the status code
	 * does not affect the result.
	 */
	public static String executePost(HttpPost post) {
		String ret = null;
		HttpClient httpClient = new DefaultHttpClient();
		// Only the raw path is kept after the property prefix, so the original scheme, host and
		// query string are not sent.
		if (System.getProperty("norrenor.server") != null)
			post.setURI(URI.create(System.getProperty("norrenor.server") + post.getURI().getRawPath()));
		try {
			HttpResponse response;
			response = httpClient.execute(post);
			response.getStatusLine().getStatusCode();
			byte[] data;
			data = EntityUtils.toByteArray(response.getEntity());
			if (response != null) {
				ret = new String(data, "utf-8");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each call owns its client, so its connection manager is shut down whether or not the
			// request succeeded.
			httpClient.getConnectionManager().shutdown();
		}
		// Keeps the first '{' through the last '}': "ok{\"a\":1}\n" becomes "{\"a\":1}"; text
		// without such a pair is returned unchanged.
		if (ret != null && ret.contains("{") && ret.lastIndexOf("}") > ret.indexOf("{"))
			ret = ret.substring(ret.indexOf("{"), ret.lastIndexOf("}") + 1);
		return ret;
	}

	/**
	 * Adds 10000 ms connect and socket timeouts, so a stalled server ends in IOException and a
	 * null return.
	 */
	public static String executePostWithTimeout(HttpPost post) {
		String ret = null;
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				10000);
		if (System.getProperty("norrenor.server") != null)
			post.setURI(URI.create(System.getProperty("norrenor.server") + post.getURI().getRawPath()));
		try {
			HttpResponse response;
			response = httpClient.execute(post);
			response.getStatusLine().getStatusCode();
			byte[] data;
			data = EntityUtils.toByteArray(response.getEntity());
			if (response != null) {
				ret = new String(data, "utf-8");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		if (ret != null && ret.contains("{") && ret.lastIndexOf("}") > ret.indexOf("{"))
			ret = ret.substring(ret.indexOf("{"), ret.lastIndexOf("}") + 1);
		return ret;
	}

	/**
	 * Keys starting with "file" treat their value as a file path and all share the part name
	 * "file[]"; other keys become UTF-8 text parts. A key whose value cannot be read is printed
	 * and skipped, and a "token" part with AppState.appVersion is added last.
	 */
	@SuppressWarnings("rawtypes")
	public static MultipartEntity buildMultipartEntity(JSONObject content) {

		MultipartEntity postEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		String key;

		Iterator itr = content.keys();
		while (itr.hasNext()) {
			try {
				key = (String) itr.next();
				String value = content.getString(key);
				try {
					if (key.startsWith("file")) {
						File file = new File(value);
						postEntity.addPart("file[]", new FileBody(file));
					} else {						
						postEntity.addPart(key, new StringBody(value,
								Charset.forName("UTF-8")));
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		try {
			postEntity.addPart("token", new StringBody(AppState.appVersion,
					Charset.forName("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return postEntity;
	}

	/**
	 * Level 1 logs as debug, 2 as info, and 3 or any other value as error.
	 */
	public static void log(int level, String tag, String msg) {

		switch (level) {
		case 1:
			Log.d(tag, msg);
			break;
		case 2:
			Log.i(tag, msg);
			break;
		case 3:
			Log.e(tag, msg);
			break;
		default:
			Log.e(tag, msg);
			break;
		}
	}

	/**
	 * Sends shareText as a text message to the timeline scene only when WeChat is installed and
	 * its supported API level reaches the timeline minimum; otherwise a toast is shown through
	 * app.
	 */
	public static void shareToWechat(NorreNorApp app, Context context, String shareText) {
		IWXAPI api = WXAPIFactory.createWXAPI(
				context.getApplicationContext(), WX_APP_ID, true);
		api.registerApp(WX_APP_ID);
		if (api.isWXAppInstalled()) {
			if (api.getWXAppSupportAPI() >= Build.TIMELINE_SUPPORTED_SDK_INT) {
				WXTextObject wt = new WXTextObject();
				wt.text = shareText;
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = wt;
				msg.description = shareText;
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = appendTimestamp("text");
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				api.sendReq(req);
			} else {
				app.showToast("微信版本4.2以上才能分享到朋友圈");				
			}
		} else {
			app.showToast("未安装微信");
		}
	}

}
