/*
 * Drives four app screens under Robolectric and checks only what each one hands on. For Welcome,
 * that is the activity it starts, which depends on how old the saved token is. It also covers the
 * result code of the OK/cancel dialog, the title and URL of the web view, and the message each
 * navigation popup button sends. The popup test shares one main-looper handler whose copied
 * messages pile up in got. tap removes the oldest one, so each tap has to be checked before the
 * next.
 */
package com.jalberia.lvxiaomi_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalberia.lvxiaomi_user.activity.Dialog_OkCancel;
import com.jalberia.lvxiaomi_user.activity.Login;
import com.jalberia.lvxiaomi_user.activity.MainActivity;
import com.jalberia.lvxiaomi_user.activity.PopWindow_NaviType;
import com.jalberia.lvxiaomi_user.activity.PopWindow_SelNavi;
import com.jalberia.lvxiaomi_user.activity.TheWebView;
import com.jalberia.lvxiaomi_user.activity.Welcome;
import com.jalberia.lvxiaomi_user.model.AccessTokenModel;
import com.jalberia.lvxiaomi_user.util.MyApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** 不需要后台的界面：启动页、对话框、网页、弹窗。 */
public class ScreensTest extends BackendTestBase {

	/**
	 * Saves a one-hour token created at createdAt; passing 0 skips this and leaves whatever token
	 * the app already holds. It then starts Welcome with showNotice 1 and runs two seconds of
	 * main-looper time so the queued work completes. Last, it checks that Welcome is finishing and
	 * returns the activity it launched.
	 */
	private static Intent welcome(long createdAt) {
		MyApplication app = MyApplication.getInstance();
		if (createdAt != 0) {// 保存的会话：expires_in为秒
			new AccessTokenModel("token", 3600, createdAt).writeInfoIntoLocal(app);
			// Reads the saved token back into the app's token object so that object matches what
			// was just written.
			app.getAccessToken().loadInfoFromLocal(app);
		}
		Activity a = Robolectric.buildActivity(Welcome.class, new Intent().putExtra("showNotice", 1)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(a.isFinishing());
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void welcomeGoesToLoginOrToMainWithValidToken() {
		assertEquals(Login.class.getName(), welcome(0).getComponent().getClassName());
		// Created one second ago, well inside the 3600-second lifetime, so Welcome goes to
		// MainActivity and passes showNotice on.
		Intent main = welcome(System.currentTimeMillis() - 1000);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(1, main.getIntExtra("showNotice", 0));
		// Created 3601 seconds ago, one second past the lifetime, so the token counts as expired
		// and Welcome goes to Login.
		assertEquals(Login.class.getName(), welcome(System.currentTimeMillis() - 3601 * 1000L).getComponent().getClassName());
	}

	@Test
	public void okCancelDialogGivesResults() {
		// Each pair is a button id and the result code that button must set.
		int[][] cases = { { R.id.btn_pop_ok, Activity.RESULT_OK }, { R.id.btn_pop_cancel, Activity.RESULT_CANCELED } };
		for (int[] c : cases) {
			// A new dialog for each case, since the click finishes the one before.
			Activity d = Robolectric.buildActivity(Dialog_OkCancel.class, new Intent().putExtra("valueString", "退出？")).setup().get();
			assertEquals("退出？", ((TextView) d.findViewById(R.id.lbl_tips)).getText().toString());
			d.findViewById(c[0]).performClick();
			assertTrue(d.isFinishing());
			assertEquals(c[1], shadowOf(d).getResultCode());
		}
	}

	@Test
	public void webViewShowsTitleAndLoadsUrl() {
		Activity w = Robolectric.buildActivity(TheWebView.class,
				new Intent().putExtra("title", "景点介绍").putExtra("webUrl", "http://127.0.0.1/a.html")).setup().get();
		assertEquals("景点介绍", ((TextView) w.findViewById(R.id.title)).getText().toString());
		assertEquals("http://127.0.0.1/a.html", shadowOf((WebView) w.findViewById(R.id.web_content)).getLastLoadedUrl());
	}

	private final List<Message> got = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The looper recycles a message once handleMessage returns, so a copy is kept instead.
			got.add(Message.obtain(msg));
		}
	};

	/** 显示弹窗、点按钮，返回处理器收到的消息（没有时为null） */
	private Message tap(PopupWindow pop, Activity host, int button) {
		pop.showAtLocation(host.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		pop.getContentView().findViewById(button).performClick();
		// Delivers any message the click posted to the handler.
		shadowOf(Looper.getMainLooper()).idle();
		// Every button, cancel included, must close the popup.
		assertFalse(pop.isShowing());
		return got.isEmpty() ? null : got.remove(0);
	}

	@Test
	public void popupsSendTheChoiceToTheirHandler() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		int[][] navi = { { R.id.btn_baidu, 1 }, { R.id.btn_gaode, 2 } };
		for (int[] c : navi) {
			Message m = tap(new PopWindow_SelNavi(host, handler), host, c[0]);
			assertEquals(4371, m.what);
			assertEquals(c[1], m.getData().getInt("navi"));
		}
		// Cancel closes the popup without sending any message.
		assertNull(tap(new PopWindow_SelNavi(host, handler), host, R.id.btn_cancel));
		Object[][] types = { { R.id.btn_transit, "transit" }, { R.id.btn_driving, "driving" }, { R.id.btn_walking, "walking" } };
		for (Object[] c : types) {
			// The id comes out of Object[] boxed, hence the cast.
			Message m = tap(new PopWindow_NaviType(host, handler), host, (Integer) c[0]);
			assertEquals(4372, m.what);
			assertEquals(c[1], m.getData().getString("naviType"));
		}
		assertNull(tap(new PopWindow_NaviType(host, handler), host, R.id.btn_cancel));
	}
}
