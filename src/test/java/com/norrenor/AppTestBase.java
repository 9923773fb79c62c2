package com.norrenor;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.norrenor.database.DatabaseLoader;
import com.norrenor.stub.ShopServer;
import com.norrenor.util.ApiUtils;
import com.norrenor.util.AppState;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Does the phone's part for the tests: the shop server stand-in, the app's data folder, mounted storage. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {
	protected static ShopServer server;
	private static final Map<Field, Object> APP_STATE = new HashMap<Field, Object>();

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = ShopServer.start(0);
		}
		System.setProperty("norrenor.server", server.baseUrl());
		for (Field field : AppState.class.getFields()) { // each test starts as the app does
			if (APP_STATE.containsKey(field)) {
				field.set(null, APP_STATE.get(field));
			} else {
				APP_STATE.put(field, field.get(null));
			}
		}
		new File(DatabaseLoader.DB_DIR).mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Posts a request to the shop server as the app does (what another phone would do). */
	protected static JSONObject shopPost(JSONObject params) throws Exception {
		HttpPost post = new HttpPost("http://shop.example/norreNorUser.php");
		post.setEntity(ApiUtils.buildMultipartEntity(params));
		return new JSONObject(ApiUtils.executePost(post));
	}

	/** A new account, as the register screen makes it (code, then register); returns its session id. */
	protected static String newAccount(String phone, String password) throws Exception {
		shopPost(new JSONObject().put("act", "send_vote").put("phone", phone).put("tag", "register"));
		return shopPost(new JSONObject().put("act", "register").put("phone", phone).put("vote", server.lastCode(phone))
				.put("password", password)).getJSONObject("userinfo").getString("user_sessionid");
	}

	/** Runs the main looper until the condition holds (requests answer on their own threads). */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity that the given one started last, created and resumed. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + ", got " + next);
		}
		return Robolectric.buildActivity(expected, next).setup().get();
	}
}
