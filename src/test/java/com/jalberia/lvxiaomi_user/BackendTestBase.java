package com.jalberia.lvxiaomi_user;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import apistub.ApiServer;

import com.jalberia.lvxiaomi_user.activity.Login;
import com.jalberia.lvxiaomi_user.activity.MainActivity;
import com.jalberia.lvxiaomi_user.util.MyHttpRestClient;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the API stand-in with the example seed for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {
	protected static final String PHONE = "13800000000";
	protected static final String PASSWORD = "123456";
	protected ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start(0, 0, new File("stubs/seed.json"));
		MyHttpRestClient.setBaseUrl("http://127.0.0.1:" + server.getPort() + "/");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper (where loopj delivers its callbacks) until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting");
			}
			Thread.sleep(10);
		}
	}

	/** Starts the activity that the given one started last. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
			fail("expected " + expected.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Logs in through the Login screen and returns the main screen it opens. */
	protected MainActivity login(String phone, String password) throws Exception {
		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.txt_phone)).setText(phone);
		((EditText) login.findViewById(R.id.txt_pwd)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> login.isFinishing());
		return next(login, MainActivity.class);
	}
}
