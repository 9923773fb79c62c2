package com.norrenor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrenor.stub.XmppServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The start: does the phone's part under Robolectric. Starts the stand-in servers, launches the
 * launcher intent of the manifest, follows each activity that the app starts and prints the texts
 * each screen shows. Run with the README's start command.
 */
public class AppLauncher extends AppTestBase {

	@Test
	public void launch() throws Exception {
		XmppServer.start(5222, "norrenor.local");
		System.out.println("shop server: " + server.baseUrl());
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.norrenor");
		intent.setClassName("com.norrenor", System.getProperty("norrenor.start",
				"com.norrenor.activity.StartAppActivity"));
		for (int screens = 0; intent != null && screens < 10; screens++) {
			Activity activity = Robolectric.buildActivity(Activity.class.getClassLoader()
					.loadClass(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			for (int i = 0; i < 100 && Shadows.shadowOf(activity).peekNextStartedActivity() == null; i++) {
				waitFor(() -> true);
				Thread.sleep(40);
			}
			System.out.println("== " + activity.getClass().getSimpleName());
			print(activity.getWindow().getDecorView());
			intent = Shadows.shadowOf(activity).getNextStartedActivity();
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
