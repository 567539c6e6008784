/*
 * Runs the app from its launcher against an ApiServer on fixed ports 8080 and 8888, seeded from
 * stubs/seed.json. It follows each activity that finishes into the one it started, then draws the
 * screen it settles on to target/screen.png and prints its texts. The server is stopped in the
 * finally block.
 */
package com.jalberia.lvxiaomi_user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apistub.ApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the API stand-in with the example seed on 8080 (uploads on 8888), and the app run under
 * Robolectric from the manifest's launcher; writes target/screen.png of the screen it lands on and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		ApiServer server = ApiServer.start(8080, 8888, new File("stubs/seed.json"));
		try {
			Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity activity = null;
			// Each pass builds the activity named by the intent and runs it. The loop moves on
			// only when that activity is finishing, taking the activity it started, so a launch
			// screen that finishes into another screen leads to a second pass. The loop ends on
			// the first activity that stays open.
			while (intent != null) {
				activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
				for (int i = 0; i < 30; i++) {// 让界面运行3秒（启动页、网络回调）
					// idleFor runs the main looper's due tasks and advances its clock, while the
					// real sleep gives background network threads time to answer; 30 passes of 100
					// ms make the 3 seconds.
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					Thread.sleep(100);
				}
				intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
			}
			View root = activity.getWindow().getDecorView();
			// Uses the decor view's size after setup() has laid it out, so the PNG matches the
			// drawn window.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen: " + activity.getClass().getSimpleName() + " (target/screen.png)");
			printTexts(root);
		} finally {
			server.stop();
		}
	}

	/**
	 * Walks the view tree depth-first. isShown() also requires every ancestor to be visible, so
	 * text inside hidden containers is skipped. An empty field prints its hint in brackets
	 * instead.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown()) {
			TextView text = (TextView) view;
			System.out.println("  " + text.getText() + (text.getText().length() == 0 ? "[" + text.getHint() + "]" : ""));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
